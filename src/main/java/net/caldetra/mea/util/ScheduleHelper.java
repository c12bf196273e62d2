/*
 * Marks the blocks listed in a login profile's defaults as planned in the current convention and
 * writes them back in one batch. Each block is looked up by id within the current convention;
 * existing blocks and their events are flagged in the planner, while missing ones are built from
 * the profile data. The planner reset runs before the batch writes, and the menu counter is
 * refreshed afterwards.
 */
package net.caldetra.mea.util;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.database.customQueries.BlockQueries;
import net.caldetra.mea.model.entity.login.DefaultBlocks;
import net.caldetra.mea.model.entity.login.ProfileResponse;
import net.caldetra.mea.model.greenDao.Block;
import net.caldetra.mea.model.greenDao.BlockDao;
import net.caldetra.mea.model.greenDao.Event;
import net.caldetra.mea.model.greenDao.EventDao;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.view.fragments.MainMenuFragment;

public class ScheduleHelper {
    private static final String TAG = "ScheduleHelper";

    /**
     * The DAOs are fetched once, when the class loads, so DatabaseController's session must exist
     * before ScheduleHelper is first touched.
     */
    private static BlockDao sBlockDao = DatabaseController.getDaoSession().getBlockDao();
    private static EventDao sEventDao = DatabaseController.getDaoSession().getEventDao();

    public static void addDefaultToMyPlanner(ProfileResponse loginData) {
        if (loginData != null) {
            List<DefaultBlocks> defaultBlocks = new ArrayList<>();
            defaultBlocks.addAll(loginData.getProfile().getBlocks());

            List<Block> updateBlocks = new ArrayList<>();
            List<Event> updateEvents = new ArrayList<>();

            for (DefaultBlocks currentDefaultBlockId : defaultBlocks) {
                Event event = null;
                Block block = sBlockDao.queryBuilder().where(
                        BlockDao.Properties.Id.eq(currentDefaultBlockId.getBlockId()),
                        BlockDao.Properties.Convention_id.eq(
                                GlobalPreferences.getInstance().getCurrentConventionString())).unique();
                if (block == null) {
                    // Long.parseLong throws NumberFormatException on a non-numeric block, event or
                    // day id, which ends the method before any reset or write happens.
                    block = new Block(Long.parseLong(currentDefaultBlockId.getBlockId()),
                            currentDefaultBlockId.getBlockStart(),
                            currentDefaultBlockId.getBlockEnd(),
                            currentDefaultBlockId.getBlockRoom(),
                            true, false, currentDefaultBlockId.getBlockParentId(),
                            currentDefaultBlockId.getBlock_room_link(),
                            Long.parseLong(currentDefaultBlockId.getEventId()),
                            Long.parseLong(currentDefaultBlockId.getDayId()),
                            GlobalPreferences.getInstance().getCurrentConventionLong());
                } else {
                    block.setInPlaner(true);
                    block.setNeedPlannerSync(false);
                    if (block.getEvent() != null) {
                        event = block.getEvent();
                        event.setIsInPlanner(true);
                    }
                }
                if (block != null) {
                    updateBlocks.add(block);
                }
                if (event != null) {
                    updateEvents.add(event);
                }
            }

            // The reset runs before the writes, so whatever it clears is written back for the
            // profile's blocks by insertOrReplaceInTx.
            BlockQueries.getInstance().resetMyPlannerBlocks();

            sBlockDao.insertOrReplaceInTx(updateBlocks);
            // Only events reached through existing blocks are collected, so updateInTx touches
            // rows that are already stored.
            sEventDao.updateInTx(updateEvents);

            if (MainMenuFragment.isMainMenuFragmentInitialized()) {
                MainMenuFragment.getInstance().updateMenuCounter();
            }
        }
    }
}
