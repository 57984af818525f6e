/*
 * Groups the media belonging to one TWXTwixlElement in five lists: buttons, movies, sounds, web
 * viewers and image sequences. The constructor creates all five empty, so the getters return
 * non-null lists until a setter stores null. Buttons are appended, while the other lists are
 * replaced by their setters.
 */
package com.allalin.twixlreader.views.detail.article.model;

import java.util.ArrayList;

public class TWXMediaHolder extends TWXTwixlElement {

    /**
     * Protected so subclasses can use these lists directly. Image sequences are private and
     * reachable only through the accessors.
     */
    protected ArrayList<TWXButton> buttons;
    protected ArrayList<TWXMovie> movies;
    protected ArrayList<TWXSound> sounds;
    protected ArrayList<TWXWebviewer> webviewers;
    private ArrayList<TWXImageSequence> imagessequences;

    public TWXMediaHolder() {
        this.buttons = new ArrayList<TWXButton>();
        this.movies = new ArrayList<TWXMovie>();
        this.sounds = new ArrayList<TWXSound>();
        this.webviewers = new ArrayList<TWXWebviewer>();

        this.imagessequences = new ArrayList<TWXImageSequence>();
    }

    public ArrayList<TWXButton> getButtons() {
        return buttons;
    }

    /**
     * Appends each button in order, so repeated calls accumulate and duplicates are kept. A null
     * list throws.
     */
    public void addButtons(ArrayList<TWXButton> b) {
        for(TWXButton button : b){
            this.buttons.add(button);
        }
    }

    public ArrayList<TWXMovie> getMovies() {
        return movies;
    }

    /**
     * Stores the caller's list itself, not a copy. Later changes through either reference are seen
     * by both.
     */
    public void setMovies(ArrayList<TWXMovie> mov) {
        this.movies = mov;
    }

    public ArrayList<TWXSound> getSounds() {
        return sounds;
    }

    public void setSounds(ArrayList<TWXSound> sounds) {
        this.sounds = sounds;
    }

    public ArrayList<TWXWebviewer> getWebviewers() {
        return webviewers;
    }

    public void setWebviewers(ArrayList<TWXWebviewer> webviewers) {
        this.webviewers = webviewers;
    }

    public ArrayList<TWXImageSequence> getImagessequences() {
        return imagessequences;
    }

    public void setImagessequences(ArrayList<TWXImageSequence> imagesequences) {
        this.imagessequences = imagesequences;
    }


}
