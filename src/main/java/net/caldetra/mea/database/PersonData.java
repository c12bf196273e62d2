package net.caldetra.mea.database;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.model.greenDao.ConventionProfile;
import net.caldetra.mea.model.greenDao.ConventionProfileDao;
import net.caldetra.mea.model.greenDao.Person;
import net.caldetra.mea.model.greenDao.PersonDao;
import net.caldetra.mea.model.greenDao.PersonListSync;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.view.fragments.MeaFragment;
import net.caldetra.mea.view.fragments.SyncConventionDataFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Imports the members of a convention (GET /native-persons/{conv}[/{sid}][/{unix_ts}]).
 *
 * <p>The body is one JSON object; the keys of the objects are the properties of Person and
 * ConventionProfile:
 * <pre>
 * {"unix_ts": "1700000000",
 *  "persons": [{"ID": "p-1", "title", "firstname", "lastname", "company", "companyPosition",
 *               "email", "city", "desc", "thumbnailPath" (URL), "fotoPath" (URL)}],
 *  "convention_profiles": [{"person_id": "p-1", "exhibitor_id" (or null), "checkin" ("1"|"0"),
 *               "rank", "score", "chat" ("yes"|"no"), "emailFlag" ("yes"|"no"),
 *               "hasTags", "searchTags" (comma-separated tags)}],
 *  "deleted": ["p-7"]}
 * </pre>
 * "unix_ts" is stored per convention and sent back as the last path segment of the next request;
 * the server then answers with the persons changed since then, and "deleted" names the members
 * who left the convention. Without a stored time stamp the lists are complete and replace the
 * stored members of the convention. E-mail addresses are only kept from lists fetched with a
 * session; a list fetched without one stores none. The user's favourites are kept.
 */
public class PersonData extends DatabaseController {

    private static final String TAG = "PersonData";

    public void insertPersons(final String pJsonString, final boolean pWithSession, final Long pConventionId) {
        long time = System.currentTimeMillis();
        try {
            JSONObject root = new JSONObject(pJsonString);
            PersonDao personDao = mDaoSession.getPersonDao();
            ConventionProfileDao profileDao = mDaoSession.getConventionProfileDao();
            boolean fullList = mDaoSession.getPersonListSyncDao().load(pConventionId) == null;

            JSONArray persons = root.optJSONArray("persons");
            if (persons != null) {
                List<Person> personList = new ArrayList<>();
                for (int i = 0; i < persons.length(); i++) {
                    JSONObject o = persons.optJSONObject(i);
                    if (o == null || o.isNull("ID")) {
                        continue;
                    }
                    String id = o.optString("ID");
                    Person person = personDao.load(id);
                    if (person == null) {
                        person = new Person(id);
                        person.setFavorite(false);
                        person.setNeedSync(false);
                    }
                    person.setTitle(optString(o, "title"));
                    person.setFirstname(optString(o, "firstname"));
                    person.setLastname(optString(o, "lastname"));
                    person.setCompany(optString(o, "company"));
                    person.setCompanyPosition(optString(o, "companyPosition"));
                    person.setEmail(pWithSession ? optString(o, "email") : null);
                    person.setCity(optString(o, "city"));
                    person.setDesc(optString(o, "desc"));
                    person.setThumbnailPath(optString(o, "thumbnailPath"));
                    person.setFotoPath(optString(o, "fotoPath"));
                    personList.add(person);
                }
                personDao.insertOrReplaceInTx(personList);
            }
            updateProgress(60);

            JSONArray profiles = root.optJSONArray("convention_profiles");
            if (profiles != null) {
                if (fullList) {
                    profileDao.queryBuilder().where(ConventionProfileDao.Properties.Convention_id.eq(pConventionId))
                            .buildDelete().executeDeleteWithoutDetachingEntities();
                    profileDao.detachAll();
                }
                List<ConventionProfile> profileList = new ArrayList<>();
                for (int i = 0; i < profiles.length(); i++) {
                    JSONObject o = profiles.optJSONObject(i);
                    if (o == null) {
                        continue;
                    }
                    String personId = optString(o, "person_id");
                    ConventionProfile profile = profileDao.queryBuilder()
                            .where(ConventionProfileDao.Properties.Person_id.eq(personId),
                                    ConventionProfileDao.Properties.Convention_id.eq(pConventionId))
                            .unique();
                    if (profile == null) {
                        profile = new ConventionProfile();
                        profile.setPerson_id(personId);
                        profile.setConvention_id(pConventionId);
                    }
                    profile.setExhibitor_id(optLong(o, "exhibitor_id"));
                    profile.setCheckin(o.optString("checkin", "0"));
                    profile.setRank(optInt(o, "rank"));
                    profile.setScore(optInt(o, "score"));
                    profile.setChat(optString(o, "chat"));
                    profile.setEmailFlag(optString(o, "emailFlag"));
                    profile.setHasTags(optString(o, "hasTags"));
                    profile.setSearchTags(optString(o, "searchTags"));
                    profileList.add(profile);
                }
                profileDao.insertOrReplaceInTx(profileList);
            }

            JSONArray deleted = root.optJSONArray("deleted");
            if (deleted != null && deleted.length() > 0) {
                List<String> deletedIds = new ArrayList<>();
                for (int i = 0; i < deleted.length(); i++) {
                    deletedIds.add(deleted.optString(i));
                }
                profileDao.queryBuilder().where(ConventionProfileDao.Properties.Convention_id.eq(pConventionId),
                        ConventionProfileDao.Properties.Person_id.in(deletedIds))
                        .buildDelete().executeDeleteWithoutDetachingEntities();
                profileDao.detachAll();
            }

            if (!root.isNull("unix_ts")) {
                mDaoSession.getPersonListSyncDao().insertOrReplace(new PersonListSync(pConventionId, root.optString("unix_ts")));
            }
        } catch (JSONException e) {
            Log.e(TAG, "person data is no JSON object: " + e.getMessage());
        }
        updateProgress(100);
        Log.b(TAG, "InsertPersons ElapsedTime = " + (System.currentTimeMillis() - time));
    }

    private void updateProgress(int pProgress) {
        MeaFragment currentFragment = ViewController.getCurrentFragment();
        if (currentFragment instanceof SyncConventionDataFragment) {
            ((SyncConventionDataFragment) currentFragment).updatePersonDataProgress(pProgress);
        }
    }
}
