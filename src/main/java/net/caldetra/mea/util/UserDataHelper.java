/*
 * Stores the user's personal choices (planner blocks, favourite persons, exhibitors and news, and
 * read news) as flags on database entities, then pushes pending changes to the server. Each
 * changing method sets its flag plus a need-sync flag, saves the entity through a DAO and calls
 * syncUserData. syncUserData collects pending changes on a new thread, one action map per data
 * type, and passes the non-empty ones to generateRequest. generateRequest sends a POST when there
 * are changes and a GET otherwise.
 */
package net.caldetra.mea.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.database.customQueries.BlockQueries;
import net.caldetra.mea.database.customQueries.EventRatingQueries;
import net.caldetra.mea.database.customQueries.ExhibitorQueries;
import net.caldetra.mea.database.customQueries.NewsQueries;
import net.caldetra.mea.database.customQueries.NoteQueries;
import net.caldetra.mea.database.customQueries.PersonQueries;
import net.caldetra.mea.model.greenDao.Block;
import net.caldetra.mea.model.greenDao.BlockDao;
import net.caldetra.mea.model.greenDao.CustomEvent;
import net.caldetra.mea.model.greenDao.Event;
import net.caldetra.mea.model.greenDao.EventDao;
import net.caldetra.mea.model.greenDao.EventRating;
import net.caldetra.mea.model.greenDao.Exhibitor;
import net.caldetra.mea.model.greenDao.ExhibitorDao;
import net.caldetra.mea.model.greenDao.News;
import net.caldetra.mea.model.greenDao.NewsDao;
import net.caldetra.mea.model.greenDao.Note;
import net.caldetra.mea.model.greenDao.Person;
import net.caldetra.mea.model.greenDao.PersonDao;
import net.caldetra.mea.network.request.BaseRequest;
import net.caldetra.mea.network.request.UserDataRequest;
import net.caldetra.mea.settings.GlobalPreferences;

public class UserDataHelper {
	private static final String TAG = UserDataHelper.class.getSimpleName();
	/**
	 * These DAOs are fetched once, when the class loads, so DatabaseController.getDaoSession()
	 * must already return a session the first time any member here is touched.
	 */
	private static BlockDao sBlockDao = DatabaseController.getDaoSession().getBlockDao();
	private static EventDao sEventDao = DatabaseController.getDaoSession().getEventDao();
	private static PersonDao sPersonDao = DatabaseController.getDaoSession().getPersonDao();
	private static ExhibitorDao sExhibitorDao = DatabaseController.getDaoSession().getExhibitorDao();
	private static NewsDao sNewsDao = DatabaseController.getDaoSession().getNewsDao();

	/**
	 * A null block counts as not in the planner.
	 */
	public static boolean isInPlaner(Block block){
		boolean result = false;
		if(block != null){
			result = block.getInPlaner();
		}
		return result;
	}

	/**
	 * Marks both the block and its event as planned and saves both, then starts a sync. Null input
	 * does nothing.
	 */
	public static void addToSchedule(Block block){
		if(block != null){
			block.setInPlaner(true);
			// The block is flagged for planner sync before it is saved, so the stored row carries
			// the change marker alongside the new planner state.
			block.setNeedPlannerSync(true);
			DatabaseController.getDaoSession().getBlockDao().update(block);
			// The event is dereferenced directly here, so the block must have an event.
			Event event = block.getEvent();
			event.setIsInPlanner(true);
			DatabaseController.getDaoSession().getEventDao().update(event);
			syncUserData();
		}
	}

	/**
	 * Mirrors addToSchedule, except that the event is saved only when one exists. The block is
	 * saved after its event.
	 */
	public static void removeFromSchedule(Block block){
		if(block != null){
			block.setInPlaner(false);
			block.setNeedPlannerSync(true);

			Event event = block.getEvent();
			if(event != null) {
				event.setIsInPlanner(false);
				sEventDao.update(event);
			}
			sBlockDao.update(block);
			syncUserData();
		}
	}

	/**
	 * Does nothing but log unless a convention is selected (non-empty string) and a user is logged
	 * in. Each call that passes this check starts its own thread, so several quick changes can
	 * start several overlapping syncs.
	 */
	public static void syncUserData(){
		if(!GlobalPreferences.getInstance().getCurrentConventionString().isEmpty() && SessionController.getInstance().isLoggedIn()){
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					Log.e(TAG, "syncUserData");
					List<UserDataRequest.ParamsDataContainer> paramsDataContainerList = new ArrayList<>();
					//Blocks
					HashMap<Object,UserDataRequest.eActionType>  blockMap = new HashMap<>();

					// Removed ids go in first and added ids second. A HashMap keeps one value per
					// key, so an id returned by both queries ends up as add, for example 42 in
					// both lists leaves 42 mapped to add.
					for(Long current: BlockQueries.getInstance().getRemovedMyPlanerBlocks()){
						blockMap.put(current, UserDataRequest.eActionType.remove);
					}
					for(Long current: BlockQueries.getInstance().getAddedMyPlanerBlocks()){
						blockMap.put(current, UserDataRequest.eActionType.add);
					}


					//Event Ratings
					HashMap<Object, UserDataRequest.eActionType> eventRatingMap = new HashMap<>();
					// Ratings are only ever sent as add.
					for(EventRating current: new EventRatingQueries().getUserEventRatingsForSync()){
						eventRatingMap.put(current, UserDataRequest.eActionType.add);
					}


					//Custom Blocks
					HashMap<Object, UserDataRequest.eActionType> customBlockMap = new HashMap<>();
					// Keys here are the CustomEvent objects themselves, so an add overwrites a
					// remove only when equals treats the two objects as the same.
					for(CustomEvent current: BlockQueries.getInstance().getDeletedCustomEvents()){
						customBlockMap.put(current, UserDataRequest.eActionType.remove);
					}
					for(CustomEvent current: BlockQueries.getInstance().getCustomEvents()){
						customBlockMap.put(current, UserDataRequest.eActionType.add);
					}


					//Person
					PersonQueries personQueries = new PersonQueries();
					HashMap<Object, UserDataRequest.eActionType> personMap = new HashMap<>();
					// Persons are keyed by String, unlike the Long ids used for blocks, exhibitors
					// and news.
					for(String current: personQueries.getRemovedPersonFavs()){
						personMap.put(current, UserDataRequest.eActionType.remove);
					}
					for(String current: personQueries.getAddedPersonFavs()){
						personMap.put(current, UserDataRequest.eActionType.add);
					}


					//Exhibitor
					ExhibitorQueries exhibitorQueries = ExhibitorQueries.getsInstance();
					HashMap<Object, UserDataRequest.eActionType> exhibitorMap = new HashMap<Object, UserDataRequest.eActionType>();
					for(Long current: exhibitorQueries.getRemovedExhibitorFavs()){
						exhibitorMap.put(current, UserDataRequest.eActionType.remove);
					}
					for(Long current: exhibitorQueries.getAddedExhibitorFavs()){
						exhibitorMap.put(current, UserDataRequest.eActionType.add);
					}


					//News
					NewsQueries newsQueries = NewsQueries.getInstance();
					HashMap<Object, UserDataRequest.eActionType> newsMap = new HashMap<>();
					HashMap<Object, UserDataRequest.eActionType> readNewsMap = new HashMap<>();


					for(Long current: newsQueries.getRemovedNewsFavs()){
						newsMap.put(current, UserDataRequest.eActionType.remove);
					}
					for(Long current: newsQueries.getAddedNewsFavs()){
						newsMap.put(current, UserDataRequest.eActionType.add);
					}
					// Read news goes into its own map and is sent as its own readNews type,
					// separate from favourite changes.
					for(Long current: newsQueries.getReadNews()){
						readNewsMap.put(current, UserDataRequest.eActionType.add);
					}

					//Notes
					NoteQueries noteQueries = NoteQueries.getInstance();
					HashMap<Object, UserDataRequest.eActionType> noteMap = new HashMap<>();

					for(Note current: noteQueries.getRemovedNotes()){
						noteMap.put(current, UserDataRequest.eActionType.remove);
					}
					for(Note current: noteQueries.getAddedNotes()){
						noteMap.put(current, UserDataRequest.eActionType.add);
					}


					//Adding elements
					if(!blockMap.isEmpty()){
						paramsDataContainerList.add(new UserDataRequest.ParamsDataContainer(UserDataRequest.eDataType.blocks, blockMap));
					}

					if(!customBlockMap.isEmpty()){
						paramsDataContainerList.add(new UserDataRequest.ParamsDataContainer(UserDataRequest.eDataType.appointments, customBlockMap));
					}

					if(!personMap.isEmpty()){
						paramsDataContainerList.add(new UserDataRequest.ParamsDataContainer(UserDataRequest.eDataType.person, personMap));
					}

					if(!exhibitorMap.isEmpty()){
						paramsDataContainerList.add(new UserDataRequest.ParamsDataContainer(UserDataRequest.eDataType.exhibitor, exhibitorMap));
					}

					if(!newsMap.isEmpty()){
						paramsDataContainerList.add(new UserDataRequest.ParamsDataContainer(UserDataRequest.eDataType.news, newsMap));
					}

					if(!readNewsMap.isEmpty()){
						paramsDataContainerList.add(new UserDataRequest.ParamsDataContainer(UserDataRequest.eDataType.readNews, readNewsMap));
					}

					if(!noteMap.isEmpty()){
						paramsDataContainerList.add(new UserDataRequest.ParamsDataContainer(UserDataRequest.eDataType.notes, noteMap));
					}
					if(!eventRatingMap.isEmpty()){
						paramsDataContainerList.add(new UserDataRequest.ParamsDataContainer(UserDataRequest.eDataType.rating, eventRatingMap));
					}

					// An empty list is still passed on, and generateRequest turns it into a plain
					// GET.
					generateRequest(paramsDataContainerList);
				}
			});
			thread.start();
		} else {
			Log.e(TAG, "no convention context or valid user - abort user data sync");
		}
	}

	/**
	 * Runs on the sync thread. The list is final because the anonymous request captures it for a
	 * retry.
	 */
	private static void generateRequest(final List<UserDataRequest.ParamsDataContainer> paramsDataContainerList){
		UserDataRequest userDataRequest = new UserDataRequest(BaseRequest.eIndicator.notification, "", true) {
			@Override
			public void interrupted() {
				Log.e(TAG, "interrupted");
				// Each interruption builds and executes a fresh request with the same containers,
				// so the same pending changes are sent again.
				generateRequest(paramsDataContainerList);
			}
		};

		// No changes means a GET with null data; otherwise all containers go out in one POST.
		if (paramsDataContainerList.isEmpty()) {
			userDataRequest.execute(new UserDataRequest.ParamsContainer(null, BaseRequest.eReqType.GET));
		} else {
			userDataRequest.execute(new UserDataRequest.ParamsContainer(paramsDataContainerList, BaseRequest.eReqType.POST));
		}
	}

	/**
	 * A null person counts as not a favourite.
	 */
	public static boolean isPersonFav(Person person){
		boolean result = false;
		if(person != null){
			result = person.getFavorite();
		}
		return result;
	}

	/**
	 * Sets favourite and need-sync together before the update so the saved row carries both, then
	 * syncs. Null is ignored. The exhibitor and news variants below follow the same steps.
	 */
	public static void addPersonToFav(Person person){
		if(person != null){
			person.setFavorite(true);
			person.setNeedSync(true);
			sPersonDao.update(person);
			syncUserData();
		}
	}

	public static void removePersonFromFav(Person person){
		if(person != null){
			person.setFavorite(false);
			person.setNeedSync(true);
			sPersonDao.update(person);
			syncUserData();
		}
	}

	/**
	 * A null exhibitor counts as not a favourite.
	 */
	public static boolean isExhibitorFav(Exhibitor exhibitor){
		boolean result = false;
		if(exhibitor != null){
			result = exhibitor.getFavorite();
		}
		return result;
	}

	public static void addExhibitorToFav(Exhibitor exhibitor){
		if(exhibitor != null){
			exhibitor.setFavorite(true);
			exhibitor.setNeedSync(true);
			sExhibitorDao.update(exhibitor);
			syncUserData();
		}
	}

	public static void removeExhibitorFromFav(Exhibitor exhibitor){
		if(exhibitor != null){
			exhibitor.setFavorite(false);
			exhibitor.setNeedSync(true);
			sExhibitorDao.update(exhibitor);
			syncUserData();
		}
	}

	/**
	 * A null news item counts as not a favourite.
	 */
	public static boolean isNewsFav(News news){
		boolean result = false;
		if(news != null){
			result = news.getFavorite();
		}
		return result;
	}

	public static void addNewsToFav(News news){
		if(news != null){
			news.setFavorite(true);
			news.setNeedSync(true);
			sNewsDao.update(news);
			syncUserData();
		}
	}

	public static void removeNewsFromFav(News news){
		if(news != null){
			news.setFavorite(false);
			news.setNeedSync(true);
			sNewsDao.update(news);
			syncUserData();
		}
	}

	/**
	 * Reading reuses the same need-sync flag as favourite changes, so either kind of change marks
	 * the item as pending.
	 */
	public static void markNewsAsRead(News news){
		if(news != null){
			news.setIsRead(true);
			news.setNeedSync(true);
			sNewsDao.update(news);
			syncUserData();
		}
	}
}
