package com.zalvonor.tv.main;

import android.os.Bundle;

import com.google.android.exoplayer2.C;
import com.zalvonor.tv.model.ItemTopic;
import com.zalvonor.tv.utils.AppConstants;
import com.zalvonor.tv.utils.Utils;

/**
 * Plays a catch-up programme. Prev and next step through AppConstants.currentCatchUpList, the
 * programmes of the chosen date, starting at the "catchUpIndex" extra.
 */
public class CatchUpTVPlayerActivity extends DemandPlayActivity {

    private int catchUpIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        catchUpIndex = getIntent().getIntExtra("catchUpIndex", 0);
    }

    @Override
    protected void onPrev() {
        if (catchUpIndex > 0)
            playCatchUp(catchUpIndex - 1);
    }

    @Override
    protected void onNext() {
        if (catchUpIndex < AppConstants.currentCatchUpList.size() - 1)
            playCatchUp(catchUpIndex + 1);
    }

    /**
     * Plays the programme at index from its start.
     */
    private void playCatchUp(int index) {
        catchUpIndex = index;
        ItemTopic topic = AppConstants.currentCatchUpList.get(index);
        streamUrl = Utils.makeCatchUpTVURL(this, AppConstants.currentCatchUpItem.m_sStreamID, topic.m_dateTopicStart, topic.m_dateTopicEnd);
        tvTitle.setText(topic.m_sTitle);
        currentWindow = C.INDEX_UNSET;
        initializePlayer();
    }
}
