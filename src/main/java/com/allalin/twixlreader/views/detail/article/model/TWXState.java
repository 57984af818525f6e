/*
 * Represents one state of a multistate element: a name, file references, the buttons, movies,
 * sounds and web viewers shown in that state, and a scale. The constructor gives every field a
 * non-null empty default, so the getters return usable lists before anything is added.
 */
package com.allalin.twixlreader.views.detail.article.model;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class TWXState implements Serializable {

    private String name;
    private String file;
    private String full;
    private ArrayList<TWXButton> buttons;
    private ArrayList<TWXMovie> movies;
    private ArrayList<TWXSound> sounds;
    private ArrayList<TWXWebviewer> webviewers;
    private double scale;


    /**
     * scale starts at 0, so a state read before setScale reports a zero scale.
     */
    public TWXState() {
        super();
        name = "";
        file = "";
        full = "";
        buttons = new ArrayList<>();
        movies = new ArrayList<>();
        sounds = new ArrayList<>();
        webviewers = new ArrayList<>();
        scale = 0;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getFile() {
        return file;
    }
    public void setFile(String file) {
        this.file = file;
    }
    public String getFull() {
        return full;
    }
    public void setFull(String full) {
        this.full = full;
    }
    public ArrayList<TWXButton> getButtons() {
        return buttons;
    }
    /**
     * Appends every element of the argument to the existing list, keeping earlier buttons and any
     * duplicates; a null argument throws NullPointerException from the loop. There is no setter,
     * so this list object is never replaced.
     */
    public void addButtons(ArrayList<TWXButton> buttons) {
        for (TWXButton button : buttons) {
            this.buttons.add(button);
        }
    }
    public ArrayList<TWXMovie> getMovies() {
        return movies;
    }
    public void setMovies(ArrayList<TWXMovie> movies) {
        this.movies = movies;
    }
    public ArrayList<TWXSound> getSounds() {
        return sounds;
    }
    public void setSounds(ArrayList<TWXSound> sounds) {
        this.sounds = sounds;
    }
    public ArrayList<TWXWebviewer> getWebviewers() {
        return this.webviewers;
    }
    public void setWebviewers(ArrayList<TWXWebviewer> webviewers) {
        this.webviewers = webviewers;
    }
    public double getScale() {
        return scale;
    }
    public void setScale(double scale) {
        this.scale = scale;
    }

    /**
     * Always returns true; none of the arguments are read.
     */
    public boolean isValid(boolean multistate, String subpath, File rootFolder){
        return true;
    }

}
