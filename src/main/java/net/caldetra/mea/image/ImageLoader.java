package net.caldetra.mea.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.caldetra.mea.controll.NetworkController;
import net.caldetra.mea.interfaces.Network;
import net.caldetra.mea.network.Connection;
import net.caldetra.mea.util.Log;

@SuppressWarnings("NullableProblems")
public class ImageLoader {
	private static final String TAG = "ImageLoader";
	/* Download */
	/**
	 * Synchronously downloads a file from the given url and saves it to the given filePath
	 * @param url The path to the file
	 * @param picturePath The absolute path where the file should be saved
	 */
	public static boolean downloadAndSaveFile(String url, final String picturePath, NetworkController.iCancel cancelCallback, @SuppressWarnings("rawtypes") AsyncTask self){
		// Default to 'false'; only a 200 response with a successfully written file counts as success
		Boolean result = false;
		// Each call has its own flag: the response callback writes it, and it is read after
		// connect() returns.
		final boolean[] success = {false};
        try{
			Connection con = new Connection();
			int responseCode = con.url(url).get().setResponseRunnable(new Network.RequestResponseRunnable() {
				@Override
				public void onSuccess(InputStream response) {
					try {
						File file = new File(picturePath);
						FileOutputStream fos = new FileOutputStream(file);
						int read;
						byte[] buffer = new byte[2048];

						// Copies in 2048-byte chunks until read() reports end of stream with -1.
						while ((read = response.read(buffer)) != -1){
							fos.write(buffer, 0, read);
						}

						fos.flush();
						fos.close();
						success[0] = true;
					} catch (IOException ioe) {
						// A partly written file would count as downloaded later on
						new File(picturePath).delete();
						success[0] = false;
					}
				}

				@Override
				public void onError(int statusCode, String responseString, InputStream errorData) {
					Log.e(TAG, "onError " + statusCode + ": " + responseString);
					success[0] = false;
				}
			}).connect();

			// Both conditions are required: status 200 and a file written without IOException in
			// onSuccess.
			if(responseCode == 200 && success[0]) {
				result = true;
			}
        }
		catch (Exception e){
			result = false;

            // On any exception the owning task is cancelled, but only when both the callback and
            // the task were supplied.
            if(cancelCallback != null && self != null){
				cancelCallback.cancelTask(self);
            }
        }

        return result;
    }

	public static Bitmap loadBitmap(String absolutePath){
		File file = new File(absolutePath);

		if(file.exists()){
			return BitmapFactory.decodeFile(absolutePath);
		}
		else{
			return null;
		}
	}

	/**
	 * Loads and decodes a large bitmap
	 * @param absolutePath The absolut path to the bitmap
	 * @param height The new desired height of the bitmap
	 * @param width The new desired width of the bitmap
	 * @return Return the BitMap or null if the file does not exist
	 */
	public static Bitmap loadLargeBitmap(String absolutePath, int height, int width){
		File file = new File(absolutePath);

		BitmapFactory.Options options = new BitmapFactory.Options();
		// Set to true to only decode the bounds. Decoding the bounds is quick
		options.inJustDecodeBounds = true;
		// Get the bounds
		BitmapFactory.decodeFile(absolutePath, options);
		// + Raise options.inSampleSize value to lessen heap space requirements
		options.inSampleSize = calculateInSampleSize(options, height, width);

		// Reset options.inJustDecodeBounds and decode the bitmap with the modified options
		options.inJustDecodeBounds = false;

		if(file.exists()){
			return BitmapFactory.decodeFile(absolutePath, options);
		}
		else{
			return null;
		}
	}

	/**
	 * Downloads pictures from URLs and stores them in given file paths
	 * @param rootDirectoryPath The root directory where the subdirectories the pictures are stored
	 * @param urls The urls of the pictures
	 * @param filePaths The path of all image files relative to the root directory
	 * @return The number of pictures that were not downloaded
	 */
	public static int downloadPictures(String rootDirectoryPath, String[] urls, String[] filePaths){
		int errors = 0;
		// filePaths is indexed alongside urls, so it must have at least urls.length entries.
		String rootPath = rootDirectoryPath + File.separator;
		for(int i = 0; i < urls.length; i++){
			String path = rootPath + filePaths[i];

			File f = new File(path);
			// If the file does not yet exist, download it
			if(!f.exists()){
				boolean success = downloadAndSaveFile(urls[i], path, null, null);

				if(!success){
					errors++;
				}
			}
		}

		return errors;
	}

	/**
	 * Creates all given subdirectories in given root directory
	 * @param rootDirectory The root directory
	 * @param dirsToCreate The paths of the directories to create relative to the root directory
	 * @return The number of failed directory creations
	 */
	public static int createDirs(File rootDirectory, String[] dirsToCreate){
		int errors = 0;

		for(String dir : dirsToCreate){
			// The root and dir are concatenated without a separator, so each entry needs its own
			// leading separator, e.g. "/thumbs".
			File d = new File(rootDirectory + dir);
			boolean success = d.mkdirs();

			if(success){
				Log.d(TAG, "Directory: " + d.getPath() + " successfully created!");
			} else {
				// mkdirs() also returns false when the directory already exists. That case is not
				// counted as an error.
				if(!d.isDirectory() || !d.exists()){
					errors++;
				}
			}
		}

		return errors;
	}

	/**
	 * Deletes all files in given directory path that are not in given file list
	 * @param dirPath The directory whose files are deleted
	 * @param except The names of the files to keep, or null to delete all files
	 * @return The number of successfully deleted files
	 */
	public static int deleteFiles(String dirPath, String[] except){
		File dir = new File(dirPath);
		File[] files = dir.listFiles();
		int filesDeleted = 0;

		// listFiles() gives null when the path is not a directory or cannot be read, and then 0 is
		// returned.
		if(files != null) {
			for (File f : files) {
				// Default, delete the file
				boolean delete = true;

				// If a list of exceptions was passed, check if the current file
				// is in the list
				if (except != null) {
					for (String fileName : except) {
						// If the file is in the exception list, don't delete it
						if (f.getName().equals(fileName)) {
							delete = false;
							break;
						}
					}
				}

				// Only deletions that actually succeed are counted. File.delete() removes a
				// subdirectory only if it is empty.
				if (delete && f.delete()) {
					filesDeleted++;
				}
			}
		}

		return filesDeleted;
	}

	public static void listFiles(String path){
	}

	/* Decode file to bitmap */
	/**
	 * Decodes a Bitmap from a file referenced by _filePath. The Bitmap is scaled to the required width
	 *
	 * @param _filePath the path pointing to the file of the Bitmap. If the file does not exist, null is returned
	 * @param _width the desired width of the Bitmap. Height will be resized accordingly
	 *
	 * @return Returns the decoded Bitmap or null if file is not available
	 */
	public static Bitmap decodeScaledToWidthBitmapFromFile(String _filePath, int _width){

		Bitmap scaledBMP;
		File f = new File(_filePath);

		if(!f.exists()){
			scaledBMP = null;
			return scaledBMP;
		}

		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		// Get the bounds
		BitmapFactory.decodeFile(_filePath, o);

		// The target height keeps the aspect ratio. Example: a 1200x800 image at width 300 gives a
		// ratio of 0.25 and a height of 200. The sample size is 2, so it decodes at 600x400 and is
		// then scaled to 300x200.
		float ratio = _width / (float)o.outWidth;

		int newHeight = (int)(ratio * o.outHeight);

		o.inSampleSize = calculateInSampleSize(o, newHeight, _width);
		o.inJustDecodeBounds = false;

		Bitmap resultBMP = BitmapFactory.decodeFile(_filePath, o);

		if(resultBMP != null){
			scaledBMP = Bitmap.createScaledBitmap(resultBMP, _width, newHeight, true);

			// createScaledBitmap can return the source itself when the size is unchanged. The
			// source is recycled only when the sizes differ, so the returned bitmap is never
			// recycled.
			boolean bitmapSize = resultBMP.getHeight() == scaledBMP.getHeight() &&  resultBMP.getWidth() == scaledBMP.getWidth();

			if(!bitmapSize && !resultBMP.isRecycled()){
				resultBMP.recycle();
			}
		}
		else{
			scaledBMP = null;
		}
		return scaledBMP;
	}

	/**
	 * Decodes a Bitmap from a file referenced by _filePath. The Bitmap is scaled to the required height
	 *
	 * @param _filePath the path pointing to the file of the Bitmap. If the file does not exist, null is returned
	 * @param _height the desired height of the Bitmap. Width will be resized accordingly
	 *
	 * @return Returns the decoded Bitmap or null if file is not available
	 */
	public static Bitmap decodeScaledToHeightBitmapFromFile(String _filePath, int _height){

		Bitmap scaledBMP;
		File f = new File(_filePath);

		if(!f.exists()){
			scaledBMP = null;
			return scaledBMP;
		}

		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		// Get the bounds
		BitmapFactory.decodeFile(_filePath, o);

		// Mirror of the width variant. Example: an 800x1200 (w x h) image at height 300 gives a
		// ratio of 0.25 and a width of 200.
		float ratio = _height / (float)o.outHeight;

		int newWidth = (int)(ratio * o.outWidth);

		o.inSampleSize = calculateInSampleSize(o, _height, newWidth);
		o.inJustDecodeBounds = false;

		Bitmap resultBMP = BitmapFactory.decodeFile(_filePath, o);

		if(resultBMP != null){
			scaledBMP = Bitmap.createScaledBitmap(resultBMP, newWidth, _height, true);

			// The source is recycled only when it is a different bitmap from the scaled result.
			boolean bitmapSize = resultBMP.getHeight() == scaledBMP.getHeight() &&  resultBMP.getWidth() == scaledBMP.getWidth();

			if(!bitmapSize && !resultBMP.isRecycled()){
				resultBMP.recycle();
			}
		}
		else{
			scaledBMP = null;
		}
		return scaledBMP;
	}

	/**
	 * Decodes a Bitmap from resources. The Bitmap is sampled down by the factor specified by _divisor.
	 *
	 * @param _res the Resources instance
	 * @param _resId The id of the requested drawable
	 * @param _divisor The factor by which the height and width of the drawable is divided
	 *
	 * @return Returns the decoded Bitmap
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources _res, int _resId, int _divisor) {

		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(_res, _resId, o);

		// The divisor is turned into a requested size. The result may be larger than
		// height/divisor; see calculateInSampleSize.
		o.inSampleSize = calculateInSampleSize(o, _divisor);
		o.inJustDecodeBounds = false;

		return BitmapFactory.decodeResource(_res, _resId, o);
	}

	/**
	 * Decodes a Bitmap from resources. The Bitmap is sampled down towards _reqHeight and _reqWidth.
	 *
	 * @param _res the Resources instance
	 * @param _resId The id of the requested drawable
	 * @param _reqHeight The desired image height
	 * @param _reqWidth The desire image width
	 *
	 * @return Returns the decoded Bitmap
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources _res, int _resId, int _reqHeight, int _reqWidth) {

		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(_res, _resId, o);

		o.inSampleSize = calculateInSampleSize(o, _reqHeight, _reqWidth);
		o.inJustDecodeBounds = false;

		return BitmapFactory.decodeResource(_res, _resId, o);
	}

	/**
	 * Decodes a Bitmap from an InputStream and samples down the image by the given divisor.
	 * The method does <i>not</i> download the bitmap, just decodes the Stream
	 *
	 * @param _inputStream the inputStream from which the sampled Bitmap will be decoded
	 * @param _divisor The factor that is used to divide the height and width of the Bitmap
	 * @return Returns the decoded Bitmap
	 */
	public static Bitmap decodeSampledBitmapFromStream(InputStream _inputStream, int _divisor){

		// The bounds pass reads the stream, so it is read again from the mark for the decode
		InputStream stream = new BufferedInputStream(_inputStream);
		stream.mark(Integer.MAX_VALUE);
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(stream, null, o);

		o.inSampleSize = calculateInSampleSize(o, _divisor);
		o.inJustDecodeBounds = false;

		try {
			stream.reset();
		} catch (IOException e) {
			return null;
		}
		return BitmapFactory.decodeStream(stream, null, o);
	}

	/**
	 * Decodes a Bitmap from an InputStream and samples down the image towards the requested size.
	 * The method does <i>not</i> download the bitmap, just decodes the Stream.
	 *
	 * @param _inputStream the inputStream from which the sampled Bitmap will be decoded
	 * @param _reqHeight The desired image height
	 * @param _reqWidth The desire image width
	 * @return Returns the decoded Bitmap
	 */
	public static Bitmap decodeSampledBitmapFromStream(InputStream _inputStream, int _reqHeight, int _reqWidth){

		// The bounds pass reads the stream, so it is read again from the mark for the decode
		InputStream stream = new BufferedInputStream(_inputStream);
		stream.mark(Integer.MAX_VALUE);
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(stream, null, o);

		o.inSampleSize = calculateInSampleSize(o, _reqHeight, _reqWidth);
		o.inJustDecodeBounds = false;

		try {
			stream.reset();
		} catch (IOException e) {
			return null;
		}
		return BitmapFactory.decodeStream(stream, null, o);
	}

	/**
	 * Decodes a Bitmap from a file referenced by _filePath and samples down the image by the given divisor.
	 *
	 * @param _filePath the path pointing to the file of the Bitmap. If the file does not exist, null is returned
	 * @param _divisor The factor that is used to divide the height and width of the Bitmap
	 *
	 * @return Returns the decoded Bitmap or null if file is not available
	 */
	public static Bitmap decodeSampledBitmapFromFile(String _filePath, int _divisor){
		Bitmap decodedBMP;
		File f = new File(_filePath);

		// A missing file returns null without any decode attempt.
		if(!f.exists()){
			decodedBMP = null;
		}
		else{
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(_filePath, o);

			o.inSampleSize = calculateInSampleSize(o, _divisor);
			o.inJustDecodeBounds = false;

			decodedBMP = BitmapFactory.decodeFile(_filePath, o);
		}

		return decodedBMP;
	}

	/**
	 * Decodes a Bitmap from a file referenced by _filePath and samples down the image towards the requested size.
	 *
	 * @param _filePath the path pointing to the file of the Bitmap. If the file does not exist, null is returned
	 * @param _reqHeight The desired image height
	 * @param _reqWidth The desire image width
	 *
	 * @return Returns the decoded Bitmap or null if file is not available
	 */
	public static Bitmap decodeSampledBitmapFromFile(String _filePath, int _reqHeight, int _reqWidth) {

		Bitmap decodedBMP;
		File f = new File(_filePath);

		if(!f.exists()){
			decodedBMP = null;
		}
		else{
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(_filePath, o);

			o.inSampleSize = calculateInSampleSize(o, _reqHeight, _reqWidth);
			o.inJustDecodeBounds = false;

			decodedBMP = BitmapFactory.decodeFile(_filePath, o);
		}

		return decodedBMP;
	}

	/**
	 * Calculates the inSampleSize value that should be read from the Image Header.
	 *
	 * @param _options The object that holds information about the Bitmap that should be decoded from File
	 * @param _divisor A factor which divides the height and width of the image
	 *
	 * @return Returns the inSampleSize that will lead to a sampled down image by the factor of _divisor
	 */
	public static int calculateInSampleSize(BitmapFactory.Options _options, int _divisor) {

		final int height = _options.outHeight;
		final int width = _options.outWidth;
		int inSampleSize = 1;
		// Example: 1000x1000 with divisor 4 gives a request of 250. Halves of 500 pass once,
		// giving 2, and 250 > 250 stops the loop, so the decode is 500x500. A divisor of 1 yields
		// 1. A divisor of 0 throws ArithmeticException.
		int reqHeight = height/_divisor;
		int reqWidth = width/_divisor;

		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	/**
	 * Calculates the inSampleSize value that should be read from the Image Header.
	 *
	 * @param _options The object that holds information about the Bitmap that should be decoded from File
	 * @param _reqHeight The desired height of the decoded images
	 * @param _reqWidth The desired width of the decoded image
	 *
	 * @return Returns the inSampleSize that will lead to a sampled down image close to the requested size
	 */
	public static int calculateInSampleSize(BitmapFactory.Options _options, int _reqHeight, int _reqWidth) {

		final int height = _options.outHeight;
		final int width = _options.outWidth;
		int inSampleSize = 1;

		// Returns 1 when the image already fits within both requested sizes. Otherwise it keeps
		// doubling while both halved dimensions stay above the request, so the decoded image is
		// never smaller than requested in either dimension.
		if (height > _reqHeight || width > _reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > _reqHeight
					&& (halfWidth / inSampleSize) > _reqWidth) {
				// Example: 2000x1500 (h x w) with a request of 500x500 gives halves of 1000 and
				// 750. The loop doubles to 2, then stops at 500 > 500, so the decode is 1000x750.
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}
}
