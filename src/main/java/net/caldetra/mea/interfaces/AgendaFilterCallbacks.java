package net.caldetra.mea.interfaces;

import net.caldetra.mea.util.AgendaFilterHelper;

import java.util.List;

/** Results of the agenda filter dialog. */
public interface AgendaFilterCallbacks {
    void updateFilter(List<AgendaFilterHelper.FilterData> filter);

    void onLiveFilterActivated();
}
