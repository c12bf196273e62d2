/*
 * Shows the convention's quizzes in a list backed by a QuizListViewAdapter that is given an empty
 * id list. The fragment itself only creates the list, sets the title and menu state, and releases
 * the adapter's listener together with the view.
 */
package net.caldetra.mea.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import net.caldetra.mea.R;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.view.adapter.QuizListViewAdapter;

/** All quizzes of the convention (menu entry "quiz"); a tap on a card opens the quiz or its results. */
public class QuizListFragment extends MeaFragment {

    private static final String TAG = QuizListFragment.class.getSimpleName();

    private String mName;
    private QuizListViewAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        ListView listView = (ListView) inflater.inflate(R.layout.quiz_list_fragment, container, false);
        listView.setBackgroundColor(mColors.getBackgroundColor());
        // an empty id list: every quiz
        mAdapter = new QuizListViewAdapter(mActivity, new ArrayList<Long>());
        listView.setAdapter(mAdapter);
        return listView;
    }

    @Override
    public void onStart() {
        super.onStart();
        mPiwikTracker.trackScreenView("quiz", null, mActivity.getApplicationContext());
        // Uses the name given through setName, else the generic quiz label.
        setTitle(mName != null ? mName : L.get("features//events//eventdetails//button//btn_quiz"));
        disableBackButton();
        enableMenuButton();
    }

    @Override
    public void onDestroyView() {
        // Each onCreateView makes a new adapter, so the old one's listener is removed along with
        // its view.
        mAdapter.removeNotificationBtnListener();
        super.onDestroyView();
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String name) {
        mName = name;
    }
}
