/*
 * Serializable model of an article: a name, a page count, separate landscape and portrait page
 * lists, a title and a background music playlist. Getters for the lists and the title return empty
 * values instead of null. The has-pages checks and isValid build on those getters.
 */
package com.allalin.twixlreader.views.detail.article.model;

import java.io.Serializable;
import java.util.ArrayList;

public class TWXArticle implements Serializable {

    private String name;
    private int pagescount;
    private ArrayList<TWXPage> landscapePages;
    private ArrayList<TWXPage> portraitPages;
    private String title;
    private String backgroundMusicPlaylist;


    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Every space becomes a hyphen, so "Summer Issue" is stored as "Summer-Issue". A null
        // argument throws here.
        this.name = name.replaceAll(" ", "-");
    }

    public int getPagescount() {
        return pagescount;
    }

    public void setPagescount(int pagescount) {
        this.pagescount = pagescount;
    }

    public ArrayList<TWXPage> getLandscapePages() {
        // When unset, a new empty list is returned each time, so items added to it are not kept in
        // the article.
        return (landscapePages != null) ? landscapePages : new ArrayList<TWXPage>();
    }

    public void setLandscapePages(ArrayList<TWXPage> pages) {
        this.landscapePages = pages;
    }

    public ArrayList<TWXPage> getPortraitPages() {
        return (portraitPages != null) ? portraitPages : new ArrayList<TWXPage>();
    }

    public void setPortraitPages(ArrayList<TWXPage> pages) {
        this.portraitPages = pages;
    }

    public String getTitle() {
        // Unset titles read as an empty string, never null.
        return (title == null) ? "" : title;
    }

    public void setTitle(String t) {
        this.title = t;
    }

    @Override
    public String toString() {
        return name;
    }


    public String getBackgroundMusicPlaylist() {
        return backgroundMusicPlaylist;
    }

    public void setBackgroundMusicPlaylist(String backgroundMusicPlaylist) {
        this.backgroundMusicPlaylist = backgroundMusicPlaylist;
    }

    public boolean isValid() {
        // A name set through setName cannot be null, since replaceAll would have thrown. If the
        // name was never set, this call throws.
        return !this.getName().equals("");
    }

    public boolean hasLandscapePages() {
        ArrayList<TWXPage> lp = this.getLandscapePages();
        // The getter already replaces null with an empty list, so only emptiness decides the
        // result.
        return  (lp != null && !lp.isEmpty());
    }

    public boolean hasPortraitPages() {
        ArrayList<TWXPage> pp = this.getPortraitPages();
        return  (pp != null && !pp.isEmpty());
    }
}
