/*
 * Hosts a single TWXImageSequenceView that fills this RelativeLayout and exposes it through a
 * public field, so callers can reach runAutoPlay, stopAutoPlay and cleanUp.
 */
package com.allalin.twixlreader.views.detail.article.uibase.imagesequence;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.allalin.twixlreader.views.detail.TWXDetailPageArticle;
import com.allalin.twixlreader.views.detail.article.model.TWXImageSequence;

public class TWXUIImageSequence extends RelativeLayout {
	public TWXImageSequenceView imageSequenceView;

	
	
	
	public TWXUIImageSequence(Context context, TWXImageSequence is, TWXDetailPageArticle twxDetailPageArticle) {
		super(context);

		// No XML attributes are passed; the sequence model and article supply all configuration.
		imageSequenceView = new TWXImageSequenceView(context, twxDetailPageArticle, null, is );
		this.addView(imageSequenceView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		
	}





}
