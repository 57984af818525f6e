/*
 * Handles one tapped action, entirely inside the constructor. TWXLinkUtil.detectLink gets the
 * first chance to claim the URL; otherwise the code branches on the action's widget type to drive
 * movies, sounds, slideshows, page links, web links or an overlay. For sound actions, the matching
 * TWXSound is looked up in the object that triggered the action (and, for scrollables and states,
 * also in the current page). Play, pause, resume and stop are then applied through the static
 * player in TWXUISound. Slideshow actions find the view flipper whose view id equals the action's
 * slideshow string. The detail page is kept in a field so that both private helpers can reach it.
 */
package com.allalin.twixlreader.views.detail.article.uibase;

import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.views.detail.TWXDetailPageArticle;
import com.allalin.twixlreader.views.detail.article.model.TWXAction;
import com.allalin.twixlreader.views.detail.article.model.TWXMultistate;
import com.allalin.twixlreader.views.detail.article.model.TWXPage;
import com.allalin.twixlreader.views.detail.article.model.TWXScrollable;
import com.allalin.twixlreader.views.detail.article.model.TWXSound;
import com.allalin.twixlreader.views.detail.article.model.TWXState;
import com.allalin.twixlreader.views.detail.article.uibase.articlescroll.TWXPageInteractiveContent;
import com.allalin.twixlreader.views.detail.article.uibase.longpage.TWXLongpageInteractiveContainer;
import com.allalin.twixlreader.views.detail.article.uibase.multistate.TWXMultistateViewFlipper;
import com.allalin.twixlreader.views.detail.article.uibase.webview.TWXUIWeboverlay;
import com.allalin.twixlreader.views.detail.article.util.TWXFile;
import com.allalin.twixlreader.views.detail.article.util.TWXLinkUtil;
import com.allalin.twixlreader.views.detail.article.util.TWXPdfUtil;
import com.allalin.twixlreader.views.detail.article.util.TWXUtil;

import java.util.ArrayList;

public class TWXUIAction {

    private TWXDetailPageArticle mDetailPage;

    public TWXUIAction(TWXDetailPageArticle detailPage, TWXAction action, Object object, int identifier) {
        mDetailPage = detailPage;

        // When detectLink returns true, the link counts as handled there and only a warning is
        // logged; none of the branches below run.
        if (TWXLinkUtil.detectLink(detailPage, action.getUrl())) {
            //SPECIAL TP LINK *******************************************************************************
            TWXLogger.warn("Special tp link detected : " + action.getUrl());
        } else {
            // INTERNAL BUILDER ACTIONS *********************************************************************

            if (action.getActionWidget().equals(TWXAction.MOVIE) && object != null) {
                // Movie actions need a non-null triggering object. Any playing sound is stopped
                // first, then the movie lookup is passed to whichever of the two interactive
                // container types the page uses; any other container type is left alone.
                detailPage.stopCurrentAudio();
                RelativeLayout rl = detailPage.getInteractiveContainer();
                if(rl instanceof TWXPageInteractiveContent){
                    TWXPageInteractiveContent ic = (TWXPageInteractiveContent)rl;
                    ic.checkForMovieActions(action);
                }else if(rl instanceof TWXLongpageInteractiveContainer){
                    TWXLongpageInteractiveContainer ic = (TWXLongpageInteractiveContainer)rl;
                    ic.checkForMovieActions(action);
                }

            } else if (action.getActionWidget().equals(TWXAction.SOUND) && object != null) {
                // Current audio is stopped only when a sound with a different id is loaded. A
                // sound with the same id is left in place so the options in checkForSounds can
                // pause or resume it.
                if (TWXUISound.mSound != null && TWXUISound.mSound.getId() != action.getSound()) {
                    detailPage.stopCurrentAudio();
                }

                ArrayList<TWXSound> sounds;

                // We need to check the page, scrollable or state for existence of the sound with this ID
                // This object can be a TWXScrollable, TWXState or a TWXPage
                if (object instanceof TWXPage) {
                    // For a page trigger, only that page's sounds are searched.
                    TWXPage p = (TWXPage)object;
                    sounds = p.getSounds();
                    if (sounds.size() > 0) {
                        checkForSounds(action, sounds);
                    }
                } else if (object instanceof TWXScrollable) {
                    TWXScrollable s = (TWXScrollable)object;
                    // For a scrollable, its own sounds are searched first, then the current
                    // page's.
                    sounds = s.getSounds();
                    if (sounds.size() > 0) {
                        checkForSounds(action, sounds);
                    }

                    // The current page could also hold this sound
                    TWXPage p = detailPage.getCurrentPageObject();
                    sounds = p.getSounds();
                    if (sounds.size() > 0) {
                        checkForSounds(action, sounds);
                    }
                } else if (object instanceof TWXState) {
                    // For a state, its own sounds are searched first, then the current page's, in
                    // the same way as for a scrollable.
                    TWXState state = (TWXState)object;
                    sounds = state.getSounds();
                    if (sounds.size() > 0) {
                        checkForSounds(action, sounds);
                    }

                    // The current page could also hold this sound
                    TWXPage p = detailPage.getCurrentPageObject();
                    sounds = p.getSounds();
                    if (sounds.size() > 0) {
                        checkForSounds(action, sounds);
                    }
                }
            } else if (action.getActionWidget().equals(TWXAction.SLIDESHOW)) {
                // Unlike movie and sound actions, slideshow actions do not need a triggering
                // object.
                checkForSlideshows(action);
            } else if (action.getActionWidget().equals(TWXAction.PAGELINK)) {
                detailPage.stopCurrentAudio();
                detailPage.checkForTpPagelink("tp-pagelink://" + action.getArticle() + "/" + action.getPage());
            } else if (action.getActionWidget().equals(TWXAction.WEBLINK) || action.getUrl().startsWith("callto:") || action.getUrl().startsWith("mailto:")) {
                // callto: and mailto: URLs take this path whatever their widget type, provided no
                // earlier branch matched.
                detailPage.doWeblink(action.getUrl());
            } else if (action.getActionWidget().equals(TWXAction.WEBOVERLAY)) {
                if (action.getUrl().endsWith(".pdf")) {
                    // PDF overlays go to TWXPdfUtil starting at page 0. Only spaces are escaped,
                    // as %20, before the URL is handed on.
                    TWXPdfUtil.handlePdf(detailPage, action.getUrl().replace(" ", "%20"), 0);
                } else {
                    // The action URL is resolved against the article file before the connectivity
                    // check, so that check looks at the final URL.
                    String newUrl = TWXFile.getWebviewUrl(action.getUrl(), detailPage.articleFile);

                    // first check if a connection is needed, if so check if the connection is available
                    // if not display an alert dialog.

                    if (detailPage.connectionNeededUrl(newUrl) && !TWXUtil.hasNetworkConnection(detailPage.getContext())) {
                        // The overlay is not opened when the resolved URL needs a network and none
                        // is available.
                        detailPage.showNoConnectionDialog();
                    } else {

                        // Connection is ok or no connection is needed

                        ScrollView scrollview = detailPage.getScrollView();
                        // The overlay is added to the scroll view's first child, which is cast to
                        // RelativeLayout, and is given the current vertical scroll offset.
                        RelativeLayout rl = (RelativeLayout) scrollview.getChildAt(0);

                        TWXUIWeboverlay ol = new TWXUIWeboverlay(detailPage.getContext(), detailPage, action, false, scrollview.getScrollY());

                        rl.addView(ol);
                        TWXUtil.lockRotation(detailPage);
                    }
                }
            }
        }
    }

    /**
     * Private helper method to iterate through the slideshows and check if the id of the slideshow matches
     * the action. If so, execute the action for this slideshow
     * @param action The action specification to apply to the slideshow
     */
    private void checkForSlideshows(TWXAction action) {
        // Only children whose class is exactly TWXMultistateViewFlipper can match; subclasses and
        // other views keep tag1 at '-1'.
        RelativeLayout interactiveContainer = mDetailPage.getInteractiveContainer();
        TWXMultistateViewFlipper vf = null;
        for (int j = 0; j < interactiveContainer.getChildCount(); j++) {
            // The defaults '-1' and '-2' differ, so a non-flipper child never matches an action
            // that has no slideshow.
            String tag1 = "-1";
            String tag2 = "-2";
            if (interactiveContainer != null && interactiveContainer.getChildAt(j).getClass().equals(TWXMultistateViewFlipper.class)) {
                // The flipper's view id is compared as a decimal string; for example, id 42
                // matches the slideshow '42'.
                tag1 = String.valueOf(interactiveContainer.getChildAt(j).getId());
            }
            if (action.getSlideshow() != null) {
                tag2 = action.getSlideshow();
            }
            if (interactiveContainer != null && tag1.equals(tag2)) {
                vf = (TWXMultistateViewFlipper) interactiveContainer.getChildAt(j);
                // The loop stops at the first match, so only one flipper is driven per action.
                break;
            }
        }

        if (vf != null) {
            // Each option is checked against the three constants in turn; an option that matches
            // none of them does nothing.
            if (action.getOption().equals(TWXMultistate.GO_TO_STATE)) {
                vf.gotoMultistateState(action);
            }
            if (action.getOption().equals(TWXMultistate.GO_TO_NEXT_STATE)) {
                vf.nextMultistateState(action, true, false, true);
            }
            if (action.getOption().equals(TWXMultistate.GO_TO_PREVIOUS_STATE)) {
                vf.previousMultistateState(action, false);
            }
        }
    }

    /**
     * Private helper method to loop through the sounds and check if the definition of the action matches
     * the sound to control. If so, execute the action on the sound.
     * @param action The action specification to apply to the sounds
     * @param sounds The sounds for this object
     */
    private void checkForSounds(TWXAction action, ArrayList<TWXSound> sounds) {
        TWXSound s;
        // Every sound with the matching id is handled, not only the first one found.
        for (int i = 0; i < sounds.size(); i++) {
            s = sounds.get(i);
            if (s.getId() == action.getSound()) {
                if (action.getOption().equals(TWXSound.PLAY)) {
                    // PLAY goes through createAudio, which pauses or restarts the player instead
                    // when this sound is already loaded.
                    TWXUISound.createAudio(mDetailPage, s, 0);
                }
                if (action.getOption().equals(TWXSound.PAUSE)) {
                    // PAUSE and STOP act on whatever the static player currently holds, which need
                    // not be the sound s.
                    if (TWXUISound.audiostream != null) {
                        TWXUISound.audiostream.pause();
                    }
                }
                if (action.getOption().equals(TWXSound.RESUME)) {
                    // RESUME and PLAY_RESUME do the same thing: they toggle the existing player
                    // between pause and start, or load s when there is no player.
                    if (TWXUISound.audiostream != null) {
                        if (TWXUISound.audiostream.isPlaying()) {
                            TWXUISound.audiostream.pause();
                        } else {
                            TWXUISound.audiostream.start();
                        }
                    } else {
                        TWXUISound.createAudio(mDetailPage, s, 0);
                    }
                }
                if (action.getOption().equals(TWXSound.STOP)) {
                    if (TWXUISound.audiostream != null) {
                        TWXUISound.audiostream.stop();
                    }
                }
                if (action.getOption().equals(TWXSound.PLAY_RESUME)) {
                    if (TWXUISound.audiostream != null) {
                        if (TWXUISound.audiostream.isPlaying()) {
                            TWXUISound.audiostream.pause();
                        } else {
                            TWXUISound.audiostream.start();
                        }
                    } else {
                        TWXUISound.createAudio(mDetailPage, s, 0);
                    }
                }
            }
        }
    }

}
