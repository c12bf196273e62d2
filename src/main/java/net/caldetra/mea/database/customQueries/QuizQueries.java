/*
 * Reads and writes quiz rows for the current convention through the greenDAO session taken from
 * DatabaseController. getQuizList builds a raw SQL select of distinct quiz ids. The select is
 * left-joined to Quiz_have_UserGroup and filtered by convention, user-group access and visibility,
 * with the rules chosen by whether SessionController reports a login. Each id is then loaded as a
 * full Quiz entity, in position order. updateQuizUserdata first calls resetQuizUserdata, then
 * stores each quiz's finished flag and a comma-joined list of answer correctness flags.
 * resetAllQuizUserdata runs the same reset without the convention filter.
 */
package net.caldetra.mea.database.customQueries;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.model.greenDao.DaoSession;
import net.caldetra.mea.model.greenDao.Quiz;
import net.caldetra.mea.model.greenDao.QuizDao;
import net.caldetra.mea.model.greenDao.QuizHaveUserGroupDao;
import net.caldetra.mea.network.request.QuizRequest;
import net.caldetra.mea.network.request.UserDataRequest;

public class QuizQueries extends BaseQueries {
    private final static String TAG = QuizQueries.class.getSimpleName();
    /**
     * Created on the first getInstance call and returned on every later one.
     */
    private static QuizQueries sIntance;
    private DaoSession mDaoSession;

    public static QuizQueries getInstance(){
        if(sIntance == null){
            sIntance = new QuizQueries();
        }

        return sIntance;
    }

    /**
     * Private, so instances come only from getInstance; the DAO session is captured once here.
     */
    private QuizQueries(){
        mDaoSession = DatabaseController.getDaoSession();
    }

    public List<Quiz> getQuizList(){
        // An empty list means no id filter at all, not an empty result.
        return getQuizList(new ArrayList<Long>());
    }

    /**
     * Returns the Quiz entities whose ids pass the query, in ascending position order. The left
     * join can give one row per user-group link of a quiz, so DISTINCT keeps one id per quiz.
     */
    public List<Quiz> getQuizList(List<Long> quizIds) {
        List<Quiz> res = new ArrayList<>();
        String select;
        Cursor cursor;

        String quizIdListString = "";
        if(quizIds.size() > 0){
            // Builds the inlined IN list: ids [4, 7, 9] give "4,7,9," and the trailing comma is
            // cut below to "4,7,9".
            for (Long id : quizIds) {
                quizIdListString += id + ",";
            }
            quizIdListString = quizIdListString.substring(0, quizIdListString.length() - 1);
        }

        // Logged-in users get quizzes linked to one of their groups or to no group, with
        // visibility 0, 2 or 3. Guests get only ungrouped quizzes with visibility 0 or 1.
        if (SessionController.getInstance().isLoggedIn()) {
            select = "SELECT DISTINCT " + "quiz." + QuizDao.Properties.Id.columnName + " FROM quiz " +

                    "LEFT JOIN Quiz_have_UserGroup ON quiz." + QuizDao.Properties.Id.columnName +
                    " = Quiz_have_UserGroup." + QuizHaveUserGroupDao.Properties.Quiz_id.columnName;

            // The id list and the user groups are written into the SQL text, while the convention
            // id and visibility values are bound to the ? placeholders in the order they appear.
            select += " WHERE " +  // WHERE CLAUSE
                    // select quiz items for including specific ids
                    (quizIds.size() > 0 ?
                            ("quiz." + QuizDao.Properties.Id.columnName + " IN (" + quizIdListString + ") AND ") :
                            "") +
                    // always select just quiz items for active conventionId
                    "quiz." + QuizDao.Properties.Convention_id.columnName + " =? AND " +

                    // check userGroupAccess for loggedIn users
                    "(Quiz_have_UserGroup." + QuizHaveUserGroupDao.Properties.UserGroup_id.columnName +
                    " IN (" + getUserGroupsForQueries() + ")" +
                    " OR Quiz_have_UserGroup." + QuizHaveUserGroupDao.Properties.UserGroup_id.columnName +
                    " IS NULL )" +

                    " AND (" + "quiz." + QuizDao.Properties.Visibility.columnName + " =? " +
                    " OR " + "quiz." + QuizDao.Properties.Visibility.columnName + " =? " +
                    "OR quiz." + QuizDao.Properties.Visibility.columnName + "=?) "

                    + " ORDER BY quiz." + QuizDao.Properties.Position.columnName + " ASC";

            // visibility values allowed for logged in users
            cursor = mDaoSession.getDatabase().rawQuery(select,
                    new String[]{mGlobalPrefs.getCurrentConventionString(),
                            String.valueOf(0),
                            String.valueOf(2),
                            String.valueOf(3)});
        } else {
            // In this guest branch, IS NULL on the joined group column keeps only quizzes that
            // have no Quiz_have_UserGroup row at all.
            select = "SELECT DISTINCT " + "quiz." + QuizDao.Properties.Id.columnName + " FROM quiz " +

                    "LEFT JOIN Quiz_have_UserGroup ON quiz." + QuizDao.Properties.Id.columnName +
                    " = Quiz_have_UserGroup." + QuizHaveUserGroupDao.Properties.Quiz_id.columnName;

            select += " WHERE " +  // WHERE CLAUSE
                    // select quiz items for including specific ids
                    (quizIds.size() > 0 ?
                            ("quiz." + QuizDao.Properties.Id.columnName + " IN (" + quizIdListString + ") AND ") :
                            "") +
                    // always select just quiz items for active conventionId
                    "quiz." + QuizDao.Properties.Convention_id.columnName + " =? AND " +

                    // only quiz items without user group restriction
                    "Quiz_have_UserGroup." + QuizHaveUserGroupDao.Properties.UserGroup_id.columnName +
                    " IS NULL " +

                    " AND (" + "quiz." + QuizDao.Properties.Visibility.columnName + " =? " +
                    " OR " + "quiz." + QuizDao.Properties.Visibility.columnName + " =?) "

                    + " ORDER BY quiz." + QuizDao.Properties.Position.columnName + " ASC";

            // visibility values allowed for guests
            cursor = mDaoSession.getDatabase().rawQuery(select,
                    new String[]{mGlobalPrefs.getCurrentConventionString(),
                            String.valueOf(0),
                            String.valueOf(1)});
        }

        // Column 0 is the selected quiz id, and each id costs one extra load through QuizDao.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                res.add(mDaoSession.getQuizDao().load(cursor.getLong(0)));
            } while (cursor.moveToNext());
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return res;
    }

    /**
     * Replaces local quiz progress with the given data. The reset for the current convention runs
     * first, and the loop then touches only quizzes named in data. Entries whose quiz id is not
     * stored locally, or whose results are null, are skipped.
     */
    public void updateQuizUserdata(List<UserDataRequest.QuizData> data){
        resetQuizUserdata();

        List<Quiz> updateListe = new ArrayList<>();

        for(UserDataRequest.QuizData current: data){
            Quiz quiz = mDaoSession.getQuizDao().load(current.getQuiz_id());

            if(quiz != null && current.getResults() != null){
                quiz.setFinished(current.getFinished());
                String answeredList = "";
                for(QuizRequest.QuizResultDataMapper result: current.getResults()){
                    // Each result adds its answer's isCorrect value, so answers right, wrong,
                    // right give "true,false,true" once the trailing comma is removed below.
                    answeredList += result.getAnswer().isCorrect() + ",";
                }
                // An empty results list leaves an empty string, which the length check keeps from
                // being cut.
                if(answeredList.length() > 0){
                    answeredList = answeredList.subSequence(0, answeredList.length() - 1).toString();
                }
                quiz.setUserdata(answeredList);
                updateListe.add(quiz);
            }
        }

        // Writes all collected quizzes in one transaction.
        mDaoSession.getQuizDao().updateInTx(updateListe);
    }

    /**
     * Sets userdata to an empty string and finished to 0 for the current convention's quizzes. The
     * bound arguments follow the order of the three placeholders.
     */
    public void resetQuizUserdata(){
        String select =
                "UPDATE quiz SET " + QuizDao.Properties.Userdata.columnName + "=?,"+
                        QuizDao.Properties.Finished.columnName + "=? WHERE " +
                        QuizDao.Properties.Convention_id.columnName + "=?";

        Cursor cursor = mDaoSession.getDatabase().rawQuery(select, new String[]{"", "0", mGlobalPrefs.getCurrentConventionString()});
        if(cursor != null && cursor.moveToFirst()){
            while(cursor.moveToNext()){
            }
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * Same reset as resetQuizUserdata but with no convention condition, so it targets quizzes of
     * every convention.
     */
    public void resetAllQuizUserdata(){
        String select =
                "UPDATE quiz SET " + QuizDao.Properties.Userdata.columnName + "=?,"+
                        QuizDao.Properties.Finished.columnName + "=?";

        Cursor cursor = mDaoSession.getDatabase().rawQuery(select, new String[]{"", "0"});
        if(cursor != null && cursor.moveToFirst()){
            while(cursor.moveToNext()){
            }
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

}
