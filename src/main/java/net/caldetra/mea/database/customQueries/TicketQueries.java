/*
 * Looks up the per-convention ticket configuration through TicketDao and decides whether the
 * ticket should be shown on the lock screen. The no-argument check takes the current convention
 * from global preferences and delegates to the conventionId form.
 */
package net.caldetra.mea.database.customQueries;

import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.model.greenDao.ConventionProfile;
import net.caldetra.mea.model.greenDao.Ticket;
import net.caldetra.mea.model.greenDao.TicketDao;

public class TicketQueries extends BaseQueries {
    private final static String TAG = TicketQueries.class.getSimpleName();
    private TicketDao ticketDao;

    public TicketQueries(){
        super();
        ticketDao = mDaoSession.getTicketDao();

    }

    public Ticket getTicketConfiguration(String conventionId){
        // greenDAO's unique() returns null when no row matches and throws when more than one does,
        // so one ticket row per convention is expected.
        return ticketDao.queryBuilder().where(TicketDao.Properties.Convention_id.eq(conventionId)).unique();
    }

    public boolean shouldDisplayTicketOnLockScreen(){
        return shouldDisplayTicketOnLockScreen(mGlobalPrefs.getCurrentConventionString());
    }

    /**
     * True only when a user is logged in, a ticket configuration exists with lock-screen display
     * on, and the user's convention profile exists with checkin equal to "0". Guests always get
     * false.
     */
    public boolean shouldDisplayTicketOnLockScreen(String conventionId){
        Ticket conf = ticketDao.queryBuilder().where(TicketDao.Properties.Convention_id.eq(conventionId)).unique();

        boolean display = false;

        if(SessionController.getInstance().isLoggedIn()){
            // The profile is looked up by the member id of the current login.
            ConventionProfile profile = ConventionQueries.getInstance().getConventionProfile(SessionController.getInstance().getLoginData().getProfile().getMemberId());
            if(conf != null && conf.getLockSceenDisplay() && profile != null && profile.getCheckin().equals("0")){
                display = true;
            }
        }

        return display;
    }
}
