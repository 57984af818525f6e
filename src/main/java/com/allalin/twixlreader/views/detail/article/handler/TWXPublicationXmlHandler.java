package com.allalin.twixlreader.views.detail.article.handler;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.views.detail.TWXDetailPageArticle;
import com.allalin.twixlreader.views.detail.article.model.TWXAction;
import com.allalin.twixlreader.views.detail.article.model.TWXArticle;
import com.allalin.twixlreader.views.detail.article.model.TWXButton;
import com.allalin.twixlreader.views.detail.article.model.TWXImageSequence;
import com.allalin.twixlreader.views.detail.article.model.TWXMovie;
import com.allalin.twixlreader.views.detail.article.model.TWXMultistate;
import com.allalin.twixlreader.views.detail.article.model.TWXPage;
import com.allalin.twixlreader.views.detail.article.model.TWXPublication;
import com.allalin.twixlreader.views.detail.article.model.TWXScrollable;
import com.allalin.twixlreader.views.detail.article.model.TWXSound;
import com.allalin.twixlreader.views.detail.article.model.TWXState;
import com.allalin.twixlreader.views.detail.article.model.TWXWebviewer;
import com.allalin.twixlreader.views.detail.article.util.TWXPublicationUtil;

import java.util.ArrayList;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds the publication settings and its articles. Nested elements are tracked
 * with "current" fields and flags rather than a stack, so the order of start and end tags decides
 * where each collection ends up.
 */
public class TWXPublicationXmlHandler extends DefaultHandler {


    /**
     * Tolerance added to the default page height before a page counts as long. For example, with a
     * default of 720, a height of 722 is normal and 723 is long.
     */
    public static final int LONGPAGE_DETECTION_MARGIN = 2;

    private String mTitle;

    private ArrayList<TWXScrollable> scrollables;
    private TWXScrollable scrollable;

    String[] dimensions;

    private ArrayList<TWXImageSequence> sequences;

    private ArrayList<TWXWebviewer> webviewers;

    private ArrayList<TWXButton> buttons;
    private ArrayList<TWXButton> buttonsWeblinks;
    private ArrayList<TWXButton> buttonsPagelinks;
    private ArrayList<TWXButton> buttonsActions;
    private ArrayList<TWXButton> buttonsWeboverlays;

    // settings for parsing
    StringBuffer buff = null;
    /**
     * Only text between the start and end of name, title, tagline, articleURL, thumb and full is
     * collected into buff.
     */
    boolean buffering = false;
    /**
     * Routes pages and page-level collections. It is true from <portrait> until </portrait>, and
     * also from </landscape> until the next <landscape>, so content between the two orientation
     * blocks goes to portrait.
     */
    boolean addToPortrait = false;
    private boolean parsingButtons;
    private boolean parsingState;
    private boolean parsingScrollable;

    // settings for parsing goodness
    int width = 0;
    int height = 0;

    // publication settings
    TWXPublication publication = new TWXPublication();
    // arraylist van alle gevonden artikelen
    ArrayList<TWXArticle> articles = new ArrayList<>();
    // huidig artikel
    TWXArticle article = null;

    // Arraylists voor de pagina's per orientatie
    ArrayList<TWXPage> landpages = new ArrayList<>();
    ArrayList<TWXPage> portpages = new ArrayList<>();

    // temp holder voor 1 pagina
    TWXPage landpage = new TWXPage();
    TWXPage portpage = new TWXPage();

    // movie elements
    ArrayList<TWXMovie> movies = new ArrayList<>();
    TWXMovie movie;

    // multistate elements
    ArrayList<TWXMultistate> multistates = new ArrayList<>();
    TWXMultistate multistate = null;

    // state elements
    ArrayList<TWXState> states = new ArrayList<>();
    TWXState state = null;
    /**
     * Set by parseState and read at </state> to decide whether the state joins its multistate.
     */
    private boolean addStateToStates;

    // sound element
    ArrayList<TWXSound> sounds = new ArrayList<>();
    TWXSound sound;

    // imagesequence element
    TWXImageSequence imagesequence;

    // button element
    private TWXButton button;

    private TWXDetailPageArticle twxDetailPageArticle;

    /**
     * bounds is expected as {width, height} strings; any other length keeps the 1024 x 768
     * default.
     */
    public TWXPublicationXmlHandler(Context context, TWXDetailPageArticle detailPageArticle, String[] bounds) {
        this.twxDetailPageArticle = detailPageArticle;
        dimensions = bounds;
    }

    /**
     * Returns the handler's own list of valid articles. It is cleared when another publication
     * element starts.
     */
    public ArrayList<TWXArticle> getArticle() {
        return this.articles;
    }

    public TWXPublication getPublicationSettings() {
        return this.publication;
    }

    /**
     * SAX may deliver one text node in several chunks, so text is appended until the end tag turns
     * buffering off.
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (buffering)
            buff.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

        // als tag /publication is, is de XML aan het einde
        if (localName.equalsIgnoreCase("publication")) {
            TWXLogger.debug("End parsing publication xml");
            // als tag /article is, is een artikel aan het einde, kan er nu weer aan het volgende worden begonnen
        } else if (localName.equalsIgnoreCase("article")) {

            // Only the last failing article's message is kept, because each check overwrites the
            // validation error. An invalid article is still skipped below only through its own
            // isValid.
            if (publication.getBothOrientations().equals("both")) {
                if (!article.hasLandscapePages() && !article.hasPortraitPages()) {
                    publication.setValidPublication(false);
                    publication.setValidationError("Publication is dual orientation, article \"" + article.getName() + "\" is has no orientations");
                } else if (!article.hasLandscapePages()) {
                    publication.setValidPublication(false);
                    publication.setValidationError("Publication is dual orientation, article \"" + article.getName() + "\" is missing the landscape orientation");
                } else if (!article.hasPortraitPages()) {
                    publication.setValidPublication(false);
                    publication.setValidationError("Publication is dual orientation, article \"" + article.getName() + "\" is missing the portrait orientation");
                } else if (article.getPortraitPages().size() != article.getLandscapePages().size()) {
                    publication.setValidPublication(false);
                    publication.setValidationError("Publication is dual orientation, article \"" + article.getName() + "\" is having a different page count for both orientations");
                }
            }

            if (publication.getBothOrientations().equals("landscape")) {
                if (!article.hasLandscapePages()) {
                    publication.setValidPublication(false);
                    publication.setValidationError("Publication is landscape only, article \"" + article.getName() + "\" is missing the landscape orientation");
                }
            }

            if (publication.getBothOrientations().equals("portrait")) {
                if (!article.hasPortraitPages()) {
                    publication.setValidPublication(false);
                    publication.setValidationError("Publication is portrait only, article \"" + article.getName() + "\" is missing the portrait orientation");
                }
            }

            // Articles failing isValid are dropped silently. The orientation checks above only
            // mark the publication as invalid.
            if (article.isValid())
                articles.add(article);
            article = new TWXArticle();
            // maak een nieuwe arraylists
            landpages = new ArrayList<>();
            portpages = new ArrayList<>();
            // als tag /name is, is een naam van een item aan het einde (haal uit temp variant en zet in artikel)
        } else if (localName.equalsIgnoreCase("name")) {
            buffering = false;
            article.setName(buff.toString());
            // als tag /landscape is, is een landscape pagina's lijst aan het einde (stop in artikel)
        } else if (localName.equalsIgnoreCase("landscape")) {
            addToPortrait = true;
            if (landpages.size() != 0) {
                // lege lists moeten er niet in kunnen
                landpages.get(0).setTitle(mTitle); // de eerste van de landscape krijgt de titel
                article.setLandscapePages(landpages);
            }
            // als tag /portrait is, is de portrait pagina's lijst aan het einde (stop in artikel)
        } else if (localName.equalsIgnoreCase("portrait")) {
            addToPortrait = false;
            if (portpages.size() != 0) {
                // lege lists moeten er niet in kunnen
                portpages.get(0).setTitle(mTitle); // de eerste van de portrait krijgt de titel
                article.setPortraitPages(portpages);
            }
            // als tag /title is, is de title van een item aan het einde (haal uit temp variabele)
        } else if (localName.equalsIgnoreCase("title")) {
            buffering = false;
            mTitle = buff.toString();
            // als tag /tagline is, is de tagline van artikel aan het einde (wordt niet bewaard)
        } else if (localName.equalsIgnoreCase("tagline")) {
            buffering = false;
            // Tagline text is read and discarded; this only stops buffering.
            buff.toString();
            // als tag /articleURL is, is de articleURL van artikel aan het einde (wordt niet bewaard)
        } else if (localName.equalsIgnoreCase("articleURL")) {
            buffering = false;
            buff.toString();
            // als tag /page is, is een pagina aan het einde dan is pagina klaar en kan worden toegevoegd aan lijst van pagina's
        } else if (localName.equalsIgnoreCase("page")) {
            // A page is kept only if isValid accepts it for the current subPath, articleFile and
            // publication xml type.
            if (!addToPortrait) { // landscape, dus aan landscape toevoegen
                if (landpage.isValid(twxDetailPageArticle.subPath, twxDetailPageArticle.articleFile, publication.getPublicationXml()))
                    landpages.add(landpage);
            } else { // portrait, dus aan portrait toevoegen
                if (portpage.isValid(twxDetailPageArticle.subPath, twxDetailPageArticle.articleFile, publication.getPublicationXml()))
                    portpages.add(portpage);
            }
            // als tag /full is, is de fullscreen afbeelding aan het einde, stop in pagina (false = aan landscape toevoegen)
        } else if (localName.equalsIgnoreCase("full")) {
            buffering = false;
            getLandOrPortrait(addToPortrait).setFull(buff.toString());
            // als tag /pagelinks is, is de pagelinks aan het einde (check add2Portrait om te bepalen waar het in moet)
        } else if (localName.equalsIgnoreCase("pagelinks")) {
            // Buttons go to the open state first, then to the open scrollable, and otherwise to
            // the current page. parsingState and parsingScrollable stay set until their own end
            // tags.
            if (parsingState) {
                // voeg buttons toe aan multistate
                state.addButtons(buttonsPagelinks);
            } else if (parsingScrollable) {
                scrollable.addButtons(buttonsPagelinks);
                // voeg buttons toe aan aan portrait of landscape
            } else {
                getLandOrPortrait(addToPortrait).addButtons(buttonsPagelinks);
            }
            // als tag /weboverlays is, is de weboverlay aan het einde (check add2Portrait om te bepalen waar het in moet)
        } else if (localName.equalsIgnoreCase("weboverlays")) {
            if (parsingState) {
                // voeg buttons toe aan multistate
                state.addButtons(buttonsWeboverlays);
            } else if (parsingScrollable) {
                scrollable.addButtons(buttonsWeboverlays);
                // voeg buttons toe aan aan portrait of landscape
            } else {
                getLandOrPortrait(addToPortrait).addButtons(buttonsWeboverlays);
            }
            // als tag /movies is, is er movies aan het einde (check add2Portrait om te bepalen waar het in moet)
        } else if (localName.equalsIgnoreCase("movies")) {
            if (parsingState) {
                state.setMovies(movies);
            } else if (parsingScrollable) {
                scrollable.setMovies(movies);
            } else {
                getLandOrPortrait(addToPortrait).setMovies(movies);
            }
        } else if (localName.equalsIgnoreCase("movie")) {
            // movies worden al bij de start tag aan de lijst toegevoegd
            // als tag /multistates is, is er multistates aan het einde (check add2Portrait om te bepalen waar het in moet)
        } else if (localName.equalsIgnoreCase("multistates")) {
            // Unlike slideshows, an empty multistates block leaves the page's multistates
            // untouched.
            if (multistates.size() > 0) {
                getLandOrPortrait(addToPortrait).setMultistates(multistates);
            }
            // als tag /multistate is, is een multistate aan het einde (voeg toe aan multistates)
        } else if (localName.equalsIgnoreCase("multistate")) {
            // A multistate without any valid state is not kept.
            if (multistate.isValid() && states.size() > 0) {
                multistate.setStates(states);
                multistates.add(multistate);
            }
            // als tag /state is, is een state aan het einde
        } else if (localName.equalsIgnoreCase("state")) {
            // States rejected in parseState are not added, but parsingState is still cleared.
            if (addStateToStates)
                states.add(state);

            parsingState = false;
            // als tag /weblinks is, is er weblinks aan het einde (check add2Portrait om te bepalen waar het in moet)
        } else if (localName.equalsIgnoreCase("weblinks")) {
            if (parsingState) {
                // voeg buttons toe aan multistate
                state.addButtons(buttonsWeblinks);
            } else if (parsingScrollable) {
                scrollable.addButtons(buttonsWeblinks);
                // voeg buttons toe aan aan portrait of landscape
            } else {
                getLandOrPortrait(addToPortrait).addButtons(buttonsWeblinks);
            }
            // als tag /webviewers is, is er webviewers aan het einde (check add2Portrait om te bepalen waar het in moet)
        } else if (localName.equalsIgnoreCase("webviewers")) {
            if (parsingState) {
                // voeg webviewers toe aan multistate
                state.setWebviewers(webviewers);
            } else if (parsingScrollable) {
                scrollable.setWebviewers(webviewers);
                // voeg buttons toe aan aan portrait of landscape
            } else {
                getLandOrPortrait(addToPortrait).setWebviewers(webviewers);
            }
            // als tag /scrollables is, is er scrollables aan het einde (check add2Portrait om te bepalen waar het in moet)
        } else if (localName.equalsIgnoreCase("scrollables")) {
            // Scrollables always go to the current page. A scrollable cannot be nested in a state.
            getLandOrPortrait(addToPortrait).setScrollables(scrollables);
            // als tag /scrollable is, is er een scrollable aan het einde
        } else if (localName.equalsIgnoreCase("scrollable")) {
            parsingScrollable = false;
            // als tag /slideshows is, is er multistates aan het einde (check add2Portrait om te bepalen waar het in moet)
        } else if (localName.equalsIgnoreCase("slideshows")) {
            getLandOrPortrait(addToPortrait).setMultistates(multistates);
            // als tag /slideshow is een slideshow in multistate klaar
        } else if (localName.equalsIgnoreCase("slideshow")) {
            if (multistate.isValid() && states.size() > 0) {
                multistate.setStates(states);
                multistates.add(multistate);
            }
            // als tag /actions is, is een action aangekomen (check add2Portrait om te bepalen waar het in moet)
        } else if (localName.equalsIgnoreCase("actions")) {
            if (parsingState) {
                // voeg buttons toe aan multistate
                state.addButtons(buttonsActions);
            } else if (parsingScrollable) {
                scrollable.addButtons(buttonsActions);
            } else {
                getLandOrPortrait(addToPortrait).addButtons(buttonsActions);
            }
            // als tag /sounds is, is een sound aangekomen (check add2Portrait om te bepalen waar het in moet)
        } else if (localName.equalsIgnoreCase("sounds")) {
            // voeg sounds toe aan multistate
            if (parsingState) {
                state.setSounds(sounds);
            } else if (parsingScrollable) {
                scrollable.setSounds(sounds);
            } else {
                getLandOrPortrait(addToPortrait).setSounds(sounds);
            }
            // als tag /imagesequences is, is een imagesequence aangekomen (check add2Portrait om te bepalen waar het in moet)
        } else if (localName.equalsIgnoreCase("imagesequences")) {
            getLandOrPortrait(addToPortrait).setImagessequences(sequences);
            // als tag /button is, is een button aan het einde
        } else if (localName.equalsIgnoreCase("button")) {
            // Actions after this point get their own box again instead of the button's.
            parsingButtons = false;
            // als tag /buttons is, is een buttons aangekomen (check add2Portrait om te bepalen waar het in moet)
        } else if (localName.equalsIgnoreCase("buttons")) {
            // voeg buttons toe aan multistate
            if (parsingState) {
                state.addButtons(buttons);
            } else if (parsingScrollable) {
                scrollable.addButtons(buttons);
            } else {
                getLandOrPortrait(addToPortrait).addButtons(buttons);
            }
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

        // Any exception while handling one start tag is logged and parsing continues with the next
        // element. That element may then be partially filled or missing.
        try {
            // als tag /publication is, is de XML aan het begin
            if (localName.equalsIgnoreCase("publication")) {
                // Clearing here lets a handler reused for a new document start with an empty
                // article list.
                articles.clear();
                parsePublication(attributes);
                // als tag /article is, is het begin van een nieuw artikel gevonden
            } else if (localName.equalsIgnoreCase("article")) {
                article = new TWXArticle();
                parseArticle(attributes);
                // als tag /name is, is een naam van een item aan het begin
            } else if (localName.equalsIgnoreCase("name")) {
                buff = new StringBuffer("");
                buffering = true;
                // als er landscape voorkomt, zijn pagina's vanaf nu naar de landscape
            } else if (localName.equalsIgnoreCase("landscape")) {
                addToPortrait = false;
                // als er portrait voorkomt, zijn pagina's vanaf nu naar de portrait
            } else if (localName.equalsIgnoreCase("portrait")) {
                addToPortrait = true;
                // als tag /title is, is een title van een item aan het begin
            } else if (localName.equalsIgnoreCase("title")) {
                buff = new StringBuffer("");
                buffering = true;
                // als tag /tagline is, is een tagline van een item aan het begin
            } else if (localName.equalsIgnoreCase("tagline")) {
                buff = new StringBuffer("");
                buffering = true;
                // als tag /articleURL is, is een articleURL van een item aan het begin
            } else if (localName.equalsIgnoreCase("articleURL")) {
                buff = new StringBuffer("");
                buffering = true;
                // als tag /pages is, zijn er pagina's aanwezig (check de count)
            } else if (localName.equalsIgnoreCase("pages")) {

                // A non-numeric count throws and is logged by the catch below; the page count is
                // then left unset.
                if (attributes.getValue("count") != null)
                    article.setPagescount(Integer.parseInt(attributes.getValue("count")));

                // als tag /page is, is er een pagina gevonden (naar de betreffende orientatie)
            } else if (localName.equalsIgnoreCase("page")) {
                parsePage(attributes);
                // als tag /thumb is, is een thumb aan het begin
            } else if (localName.equalsIgnoreCase("thumb")) {
                buff = new StringBuffer("");
                buffering = true;
                // als tag /full is, is een fullscreen afbeelding aan het begin
            } else if (localName.equalsIgnoreCase("full")) {
                buff = new StringBuffer("");
                buffering = true;
                // als tag /pagelinks is, is er een pagelinks gevonden (naar de betreffende orientatie)
            } else if (localName.equalsIgnoreCase("pagelinks")) {
                buttonsPagelinks = new ArrayList<>();
                // als tag /pagelink is, is er een pagelink gevonden (voeg toe aan de lijst van pagelinks)
            } else if (localName.equalsIgnoreCase("pagelink")) {
                parsePagelinks(attributes);
                // als tag /weboverlays is, is er weboverlays gevonden
            } else if (localName.equalsIgnoreCase("weboverlays")) {
                buttonsWeboverlays = new ArrayList<>();
                // als tag /weboverlay is, is er een weboverlay gevonden (voeg toe aan de lijst van weboverlays)
            } else if (localName.equalsIgnoreCase("weboverlay")) {
                parseWeboverlay(attributes);
                // als tag /movies is, is er movies gevonden
            } else if (localName.equalsIgnoreCase("movies")) {
                movies = new ArrayList<>();
                // als tag /movie is, is er een movie gevonden (voeg toe aan de lijst van movies)
            } else if (localName.equalsIgnoreCase("movie")) {
                parseMovies(attributes);
                // als tag /multistates is, is er multistates gevonden
            } else if (localName.equalsIgnoreCase("multistates")) {
                multistates = new ArrayList<>();
                // als tag /multistate is, is er een multistate gevonden (voeg toe aan de lijst van multistates)
            } else if (localName.equalsIgnoreCase("multistate")) {
                multistate = new TWXMultistate();
                parseMultistate(attributes);
                // als tag /state is, is er een state gevonden (voeg toe aan de lijst van states)
            } else if (localName.equalsIgnoreCase("state")) {
                parseState(attributes);
                // als tag /weblinks is, is er weblinks gevonden
            } else if (localName.equalsIgnoreCase("weblinks")) {
                buttonsWeblinks = new ArrayList<>();
                // als tag /weblink is, is er een weblink gevonden (voeg toe aan de lijst van weblinks)
            } else if (localName.equalsIgnoreCase("weblink")) {
                parseWeblinks(attributes);
                // als tag /webviewers is, is er webviewers gevonden
            } else if (localName.equalsIgnoreCase("webviewers")) {
                webviewers = new ArrayList<>();
                // als tag /webviewer is, is er een webviewer gevonden (voeg toe aan de lijst van webviewer)
            } else if (localName.equalsIgnoreCase("webviewer")) {
                parseWebviewers(attributes);
                // als tag /scrollables is, is er scrollables gevonden
            } else if (localName.equalsIgnoreCase("scrollables")) {
                scrollables = new ArrayList<>();
                // als tag /scrollable is, is er een scrollable gevonden (voeg toe aan de lijst van scrollable)
            } else if (localName.equalsIgnoreCase("scrollable")) {
                parseScrollables(attributes);
                // als tag /slideshows is, is er multistates gevonden
            } else if (localName.equalsIgnoreCase("slideshows")) {
                multistates = new ArrayList<>();
                // als tag /slideshow is, is er een multistate gevonden
            } else if (localName.equalsIgnoreCase("slideshow")) {
                multistate = new TWXMultistate();
                parseMultistate(attributes);
                // als tag /actions is, is er actions gevonden
            } else if (localName.equalsIgnoreCase("actions")) {
                buttonsActions = new ArrayList<>();
                // als tag /action is, is er een action gevonden
            } else if (localName.equalsIgnoreCase("action")) {
                parseAction(attributes);
                // als tag /sounds is, is er sounds gevonden
            } else if (localName.equalsIgnoreCase("sounds")) {
                sounds = new ArrayList<>();
                // als tag /sound is, is er een sound gevonden
            } else if (localName.equalsIgnoreCase("sound")) {
                parseSound(attributes);
            } else if (localName.equalsIgnoreCase("imagesequences")) {
                sequences = new ArrayList<>();
            } else if (localName.equalsIgnoreCase("imagesequence")) {
                parseImageSequence(attributes);
                // als tag /buttons is, is er buttons gevonden
            } else if (localName.equalsIgnoreCase("buttons")) {
                buttons = new ArrayList<>();
                // als tag /button is, is er een button gevonden (voeg toe aan de lijst van buttons)
            } else if (localName.equalsIgnoreCase("button")) {
                parseButtons(attributes);
            }
        } catch (Exception e) {
            TWXLogger.error(e.toString());
        }

    }


    /**
     * Only the background music playlist is read from the article attributes.
     */
    private void parseArticle(Attributes attributes) {

        /** Article: Backgroundmusic attribute **/
        if (attributes.getValue("backgroundMusicPlaylist") != null)
            article.setBackgroundMusicPlaylist(attributes.getValue("backgroundMusicPlaylist"));

    }

    private void parsePublication(Attributes attributes) {
        // Defaults used for longpage detection when the publication has no layout attribute.
        width = 1024;
        height = 768;
        for (int i = 0; i < attributes.getLength(); i++) {
            String localName = attributes.getLocalName(i);
            if (localName.equalsIgnoreCase("orientations"))
                publication.setBothOrientations(attributes.getValue(i));
            if (localName.equalsIgnoreCase("number"))
                publication.setNumber(attributes.getValue(i));
            if (localName.equalsIgnoreCase("name"))
                publication.setName(attributes.getValue(i));
            if (localName.equalsIgnoreCase("horizontalOnly"))
                publication.setHorizontalOnly(parseBoolean(attributes.getValue(i)));
            publication.setValidPublication(true);
            publication.setValidationError("");
            if (localName.equalsIgnoreCase("showStatusBar"))
                publication.setShowStatusBar(parseBoolean(attributes.getValue(i)));
            if (localName.equalsIgnoreCase("scrubber"))
                publication.setScrubber(parseBoolean(attributes.getValue(i)));
            if (localName.equalsIgnoreCase("scrollEnabled"))
                publication.setScrollEnabled(parseBoolean(attributes.getValue(i)));
            // Set xml based off phone or tablet dimensions
            if (localName.equalsIgnoreCase("layout")) {
                // Without a two-element bounds array the layout stays 1024 x 768, which maps to
                // TABLET_IPAD.
                String MY_PHONE_SMALL_DEFAULT_WIDTH = "1024";
                String MY_PHONE_SMALL_DEFAULT_HEIGHT = "768";
                if (dimensions.length == 2) {
                    MY_PHONE_SMALL_DEFAULT_WIDTH = dimensions[0];
                    MY_PHONE_SMALL_DEFAULT_HEIGHT = dimensions[1];
                }


                // Only exact width-then-height string pairs match. A swapped pair such as "320"
                // and "568" falls through to TABLET_IPAD, as does any size not listed.
                if (MY_PHONE_SMALL_DEFAULT_WIDTH.equals("568") && MY_PHONE_SMALL_DEFAULT_HEIGHT.equals("320")) {
                    publication.setPublicationXml(TWXPublicationUtil.XmlTypes.PHONE_S);
                } else if (MY_PHONE_SMALL_DEFAULT_WIDTH.equals("667") && MY_PHONE_SMALL_DEFAULT_HEIGHT.equals("375")) {
                    publication.setPublicationXml(TWXPublicationUtil.XmlTypes.PHONE_M);
                } else if (MY_PHONE_SMALL_DEFAULT_WIDTH.equals("736") && MY_PHONE_SMALL_DEFAULT_HEIGHT.equals("414")) {
                    publication.setPublicationXml(TWXPublicationUtil.XmlTypes.PHONE_L);
                } else if (MY_PHONE_SMALL_DEFAULT_WIDTH.equals("1024") && MY_PHONE_SMALL_DEFAULT_HEIGHT.equals("600")) {
                    publication.setPublicationXml(TWXPublicationUtil.XmlTypes.TABLET_ANDROID7);
                } else if (MY_PHONE_SMALL_DEFAULT_WIDTH.equals("1280") && MY_PHONE_SMALL_DEFAULT_HEIGHT.equals("800")) {
                    publication.setPublicationXml(TWXPublicationUtil.XmlTypes.TABLET_ANDROID10);
                } else {
                    publication.setPublicationXml(TWXPublicationUtil.XmlTypes.TABLET_IPAD);
                }

                // Set the dimensions needed for the long page calculation; width is always the larger side
                twxDetailPageArticle.setDimensions(Integer.parseInt(MY_PHONE_SMALL_DEFAULT_WIDTH), Integer.parseInt(MY_PHONE_SMALL_DEFAULT_HEIGHT));
                if (Integer.parseInt(MY_PHONE_SMALL_DEFAULT_WIDTH) > Integer.parseInt(MY_PHONE_SMALL_DEFAULT_HEIGHT)) {
                    width = Integer.parseInt(MY_PHONE_SMALL_DEFAULT_WIDTH);
                    height = Integer.parseInt(MY_PHONE_SMALL_DEFAULT_HEIGHT);
                } else {
                    width = Integer.parseInt(MY_PHONE_SMALL_DEFAULT_HEIGHT);
                    height = Integer.parseInt(MY_PHONE_SMALL_DEFAULT_WIDTH);
                }

            }
            if (localName.equalsIgnoreCase("version"))
                publication.setVersion(attributes.getValue(i));
            if (localName.equalsIgnoreCase("readingStyle"))
                publication.setReadingStyle(attributes.getValue(i));
        }
    }

    /**
     * The page object is replaced at each <page>, so everything closed before </page> attaches to
     * it. If an attribute fails, the partly filled page is still validated at </page>.
     */
    private void parsePage(Attributes attributes) {
        try {
            if (!addToPortrait) {
                // zet nummer van pagina
                landpage = new TWXPage();
                landpage.setNumber(attributes.getValue("number"));
                // zet width en height van pagina
                landpage.setWidth(width(attributes));
                landpage.setHeight(height(attributes));

                /**
                 * Landscape: the default page height is the layout height minus the system bar correction.
                 * Longpage detection allows a small margin.
                 **/
                double actualPageHeight = landpage.getHeight();
                // Landscape pages count as long when taller than the layout height minus the
                // system bar correction, plus the margin. For example, a 1280 x 800 layout maps to
                // TABLET_ANDROID10 with a correction of 48, so the default is 752 and a page 755
                // high is long while 754 is not.
                int defaultPageHeight = height - getXmlCorrection(width, height);
                boolean isLongPage = isLongPage(actualPageHeight, defaultPageHeight);
                landpage.setLongPage(isLongPage);

            } else {
                // zet nummer van pagina
                portpage = new TWXPage();
                portpage.setNumber(attributes.getValue("number"));
                // zet width en height van pagina
                portpage.setWidth(width(attributes));
                portpage.setHeight(height(attributes));

                double actualPageHeight = portpage.getHeight();
                // Portrait pages compare against the layout width, which parsePublication keeps as
                // the larger side. For example, with a 1280 x 800 layout a portrait page must
                // exceed 1282 to be long.
                int defaultPageHeight = width;
                boolean isLongPage = isLongPage(actualPageHeight, defaultPageHeight);
                portpage.setLongPage(isLongPage);
            }
        } catch (Exception e) {
            TWXLogger.error("Error parsing a page " + e.toString());
        }
    }

    /**
     * Returns the system bar height that is subtracted from the layout height for longpage detection.
     * Phone and iPad layouts need no correction.
     */
    private int getXmlCorrection(int width, int height) {

        int DEFAULT_SYSTEMBAR_HEIGHT = 48;

        TWXPublicationUtil.XmlTypes publicationXmlType = TWXPublicationUtil.getPublicationXmlType(publication.getPublicationXml());
        if (publicationXmlType != null) {
            boolean phoneXml = TWXPublicationUtil.getPublicationXmlType(publication.getPublicationXml()).isPhone();
            boolean iPadXml = isiPadXml(width, height);
            if (phoneXml || iPadXml) {
                DEFAULT_SYSTEMBAR_HEIGHT = 0;
            } else if (publicationXmlType.getName().equalsIgnoreCase("2560x1600")) {
                DEFAULT_SYSTEMBAR_HEIGHT = 96;
            }
        }
        return DEFAULT_SYSTEMBAR_HEIGHT;
    }

    // Is iPad for sure (iPad or iPad retina)
    private boolean isiPadXml(int width, int height) {
        // Only a width of exactly 1024 with a height of 768 or 748 matches. Other tablet sizes
        // keep the system bar correction.
        return width == 1024 && (height == 768 || height == 748);
    }

    /**
     * Longpage detection (check if pages are bigger (with margin) than the xml size
     */
    private boolean isLongPage(double actualPageHeight, int defaultPageHeight) {
        // Strictly greater than default plus margin, so a page exactly at the default plus
        // LONGPAGE_DETECTION_MARGIN is still a normal page.
        return actualPageHeight > defaultPageHeight + LONGPAGE_DETECTION_MARGIN;
    }

    /**
     * Requires an enclosing <pagelinks> so buttonsPagelinks exists. The button is validated even
     * when reading its attributes failed, and only valid buttons are kept.
     */
    private void parsePagelinks(Attributes attributes) {
        button = new TWXButton();
        try {
            button.setX(x(attributes));
            button.setY(y(attributes));
            button.setW(width(attributes));
            button.setH(height(attributes));
            TWXAction action = new TWXAction();
            action.setActionWidget(TWXAction.PAGELINK);
            for (int i = 0; i < attributes.getLength(); i++) {
                // Attribute names are lower-cased and compared to lower-case literals, so matching
                // is case-insensitive.
                String localName = attributes.getLocalName(i).toLowerCase(Locale.ENGLISH);
                if (localName.equals("page"))
                    action.setPage(attributes.getValue(i));
                if (localName.equals("article"))
                    action.setArticle(attributes.getValue(i));
            }
            button.addAction(action);
        } catch (Exception e) {
            TWXLogger.error("Error parsing a pagelink " + e.toString());
        }
        if (button.isValid(twxDetailPageArticle.subPath, twxDetailPageArticle.articleFile)) {
            buttonsPagelinks.add(button);
        }
    }

    /**
     * The url is read by name rather than by index; the popup box goes through
     * getEffectiveDimension like the button box.
     */
    private void parseWeboverlay(Attributes attributes) {
        button = new TWXButton();
        try {
            button.setX(x(attributes));
            button.setY(y(attributes));
            button.setW(width(attributes));
            button.setH(height(attributes));
            TWXAction action = new TWXAction();
            action.setActionWidget(TWXAction.WEBOVERLAY);
            for (int i = 0; i < attributes.getLength(); i++) {
                String localName = attributes.getLocalName(i).toLowerCase(Locale.ENGLISH);
                if (localName.equals("url"))
                    action.setUrl(parseUrl(attributes.getValue("url")));
                if (localName.equals("xpopup"))
                    action.setPopupX(TWXPublicationUtil.getEffectiveDimension(Double.parseDouble(attributes.getValue(i)), publication.getPublicationXml()));
                if (localName.equals("ypopup"))
                    action.setPopupY(TWXPublicationUtil.getEffectiveDimension(Double.parseDouble(attributes.getValue(i)), publication.getPublicationXml()));
                if (localName.equals("wpopup"))
                    action.setPopupW(TWXPublicationUtil.getEffectiveDimension(Double.parseDouble(attributes.getValue(i)), publication.getPublicationXml()));
                if (localName.equals("hpopup"))
                    action.setPopupH(TWXPublicationUtil.getEffectiveDimension(Double.parseDouble(attributes.getValue(i)), publication.getPublicationXml()));
                if (localName.equals("userInteractionAllowed".toLowerCase(Locale.ENGLISH)))
                    action.setUserInteractionAllowed(parseBoolean(attributes.getValue(i)));
                if (localName.equals("scaleToFit".toLowerCase(Locale.ENGLISH)))
                    action.setScaleToFit(parseBoolean(attributes.getValue(i)));
                if (localName.equals("showScrollbars".toLowerCase(Locale.ENGLISH)))
                    action.setShowScrollbars(parseBoolean(attributes.getValue(i)));
                if (localName.equals("showLoadingIndicator".toLowerCase(Locale.ENGLISH)))
                    action.setShowLoadingIndicator(parseBoolean(attributes.getValue(i)));
                if (localName.equals("backgroundColor".toLowerCase(Locale.ENGLISH)))
                    action.setBackgroundColor(attributes.getValue(i));
                if (localName.equals("backgroundOpacity".toLowerCase(Locale.ENGLISH)))
                    action.setBackgroundOpacity(Double.parseDouble(attributes.getValue(i)));
                if (localName.equals("analyticsName".toLowerCase(Locale.ENGLISH)))
                    action.setAnalyticsName(attributes.getValue(i));
            }
            button.addAction(action);
        } catch (Exception e) {
            TWXLogger.error("Error when parsing a weboverlay element " + e.toString());
        }
        if (button.isValid(twxDetailPageArticle.subPath, twxDetailPageArticle.articleFile)) {
            buttonsWeboverlays.add(button);
        }
    }

    /**
     * The movie is added inside the try, so any failing attribute drops the whole movie. Buttons,
     * by contrast, are still validated after a failure.
     */
    private void parseMovies(Attributes attributes) {
        movie = new TWXMovie();
        try {
            movie.setX(x(attributes));
            movie.setY(y(attributes));
            movie.setW(width(attributes));
            movie.setH(height(attributes));
            for (int i = 0; i < attributes.getLength(); i++) {
                String localName = attributes.getLocalName(i).toLowerCase(Locale.ENGLISH);
                if (localName.equalsIgnoreCase("id"))
                    movie.setId(Integer.parseInt(attributes.getValue(i)));
                if (localName.equalsIgnoreCase("movie"))
                    movie.setUrl(attributes.getValue(i));
                if (localName.equalsIgnoreCase("auto"))
                    movie.setAutoplay(parseBoolean(attributes.getValue(i)));
                if (localName.equalsIgnoreCase("controls"))
                    movie.setShowControls(parseBoolean(attributes.getValue(i)));
                if (localName.equalsIgnoreCase("loop"))
                    movie.setLoop(parseBoolean(attributes.getValue(i)));
                if (localName.equalsIgnoreCase("delay"))
                    movie.setDelay(Float.parseFloat(attributes.getValue(i)));
                if (localName.equalsIgnoreCase("fullScreen".toLowerCase(Locale.ENGLISH)))
                    movie.setPlayFullscreen(parseBoolean(attributes.getValue(i)));
                if (localName.equalsIgnoreCase("returnToPosterFrame".toLowerCase(Locale.ENGLISH)))
                    movie.setReturnToPosterFrame(parseBoolean(attributes.getValue(i)));
                if (localName.equalsIgnoreCase("analyticsName".toLowerCase(Locale.ENGLISH)))
                    movie.setAnalyticsName(attributes.getValue(i));
            }
            if (movie.isValid(twxDetailPageArticle.subPath, twxDetailPageArticle.articleFile)) {
                movies.add(movie);
            }
        } catch (Exception e) {
            TWXLogger.error("Error when parsing a movie element " + e.toString());
        }
    }

    /**
     * States are reset here so states of an earlier multistate or slideshow are not carried into
     * this one.
     */
    private void parseMultistate(Attributes attributes) {
        // reset aan het begin, voor de zekerheid !
        states = new ArrayList<TWXState>();
        // maak een nieuwe multistate aan
        multistate = new TWXMultistate();
        try {
            // A missing or non-numeric id throws before the box and the remaining attributes are
            // read. The multistate keeps its defaults and may still be added at its end tag.
            multistate.setId(Integer.parseInt(attributes.getValue("id")));
            multistate.setX(x(attributes));
            multistate.setY(y(attributes));
            multistate.setW(width(attributes));
            multistate.setH(height(attributes));
            for (int i = 0; i < attributes.getLength(); i++) {
                String localName = attributes.getLocalName(i).toLowerCase(Locale.ENGLISH);
                if (localName.equals("showscrollviewindicator".toLowerCase(Locale.ENGLISH)))
                    multistate.setShowScrollViewIndicator(parseBoolean(attributes.getValue(i)));
                if (localName.equals("scrollviewindicatoropacity".toLowerCase(Locale.ENGLISH)))
                    multistate.setScrollViewIndicatorOpacity(Double.parseDouble(attributes.getValue(i)));
                if (localName.equals("scrollViewIndicatorActiveColor".toLowerCase(Locale.ENGLISH)))
                    multistate.setScrollViewIndicatorActiveColor(attributes.getValue(i));
                if (localName.equals("scrollViewIndicatorInactiveColor".toLowerCase(Locale.ENGLISH)))
                    multistate.setScrollViewIndicatorInactiveColor(attributes.getValue(i));
                if (localName.equals("scrollViewIndicatorBackgroundColor".toLowerCase(Locale.ENGLISH)))
                    multistate.setScrollViewIndicatorBackgroundColor(attributes.getValue(i));
                if (localName.equals("userInteractionAllowed".toLowerCase(Locale.ENGLISH)))
                    multistate.setUserInteractionAllowed(parseBoolean(attributes.getValue(i)));
                if (localName.equals("showScrollBars".toLowerCase(Locale.ENGLISH)))
                    multistate.setShowScrollBars(parseBoolean(attributes.getValue(i)));
                if (localName.equals("initialSlide".toLowerCase(Locale.ENGLISH)))
                    multistate.setInitialSlide(attributes.getValue(i));
                if (localName.equals("transitionStyle".toLowerCase(Locale.ENGLISH)))
                    multistate.setTransitionStyle(attributes.getValue(i));
                if (localName.equals("autoPlay".toLowerCase(Locale.ENGLISH)))
                    multistate.setAutoPlay(parseBoolean(attributes.getValue(i)));
                if (localName.equals("delay".toLowerCase(Locale.ENGLISH)))
                    multistate.setDelay(Double.parseDouble(attributes.getValue(i)));
                if (localName.equals("interval".toLowerCase(Locale.ENGLISH)))
                    multistate.setInterval(Double.parseDouble(attributes.getValue(i)));
                if (localName.equals("tapPlayPause".toLowerCase(Locale.ENGLISH)))
                    multistate.setTapPlayPause(parseBoolean(attributes.getValue(i)));
                if (localName.equals("loop".toLowerCase(Locale.ENGLISH)))
                    multistate.setLoop(parseBoolean(attributes.getValue(i)));
                if (localName.equals("analyticsName".toLowerCase(Locale.ENGLISH)))
                    multistate.setAnalyticsName(attributes.getValue(i));
                if (localName.equals("transitionDuration".toLowerCase(Locale.ENGLISH)))
                    multistate.setTransitionDuration(parseDoubleAttribute("transitionDuration", attributes, 1000));
                if (localName.equals("allowFullScreen".toLowerCase(Locale.ENGLISH)))
                    multistate.setShowFullscreen(parseBoolean(attributes.getValue(i)));
                if (localName.equalsIgnoreCase("fullScreenBackgroundColor"))
                    multistate.setFullScreenBackgroundColor(attributes.getValue(i));
            }
        } catch (Exception e) {
            TWXLogger.error("Error when parsing a multistate element " + e.toString());
        }
    }

    /**
     * Marks the state as open until </state>, so nested buttons, movies, sounds and webviewers
     * attach to this state.
     */
    private void parseState(Attributes attributes) {
        // maak een nieuwe state aan
        state = new TWXState();
        addStateToStates = true;

        parsingState = true;

        try {
            for (int i = 0; i < attributes.getLength(); i++) {
                String localName = attributes.getLocalName(i).toLowerCase(Locale.ENGLISH);
                switch (localName) {
                    case "file":
                        state.setFile(TWXPublicationUtil.getQualifiedFilename(attributes.getValue(i), publication.getPublicationXml()));
                        break;
                    case "name":
                        state.setName(attributes.getValue(i));
                        break;
                    case "full":
                        state.setFull(TWXPublicationUtil.getQualifiedFilename(attributes.getValue(i), publication.getPublicationXml()));
                        break;
                    case "scale":
                        state.setScale(Float.parseFloat(attributes.getValue(i)));
                        break;
                }
            }
            // Any state with a non-empty full image turns fullscreen on for its multistate, and
            // one without turns it off. The last state parsed decides, overriding allowFullScreen.
            multistate.setShowFullscreen(!state.getFull().equals(""));

            // addStateToStates starts true, and only a completed validation can turn it false.
            addStateToStates = state.isValid(multistate.isShowFullscreen(), twxDetailPageArticle.subPath, twxDetailPageArticle.articleFile);
        } catch (Exception e) {
            TWXLogger.error("Error when parsing a State element" + e.toString());
        }
    }

    /**
     * Requires an enclosing <weblinks>. The url is normalised with parseUrl.
     */
    private void parseWeblinks(Attributes attributes) {
        button = new TWXButton();
        try {
            button.setX(x(attributes));
            button.setY(y(attributes));
            button.setW(width(attributes));
            button.setH(height(attributes));
            TWXAction action = new TWXAction();
            action.setActionWidget(TWXAction.WEBLINK);
            for (int i = 0; i < attributes.getLength(); i++) {
                if (attributes.getLocalName(i).equalsIgnoreCase("url"))
                    action.setUrl(parseUrl(attributes.getValue(i)));
            }
            button.addAction(action);
        } catch (Exception e) {
            TWXLogger.error("Error when parsing a weblink element " + e.toString());
        }
        if (button.isValid(twxDetailPageArticle.subPath, twxDetailPageArticle.articleFile)) {
            buttonsWeblinks.add(button);
        }
    }

    /**
     * Requires an enclosing <webviewers>; only webviewers passing isValid are kept.
     */
    private void parseWebviewers(Attributes attributes) {
        TWXWebviewer webview = new TWXWebviewer();
        try {
            webview.setX(x(attributes));
            webview.setY(y(attributes));
            webview.setW(width(attributes));
            webview.setH(height(attributes));
            for (int i = 0; i < attributes.getLength(); i++) {
                String localName = attributes.getLocalName(i);
                if (localName.equalsIgnoreCase("url"))
                    webview.setUrl(parseUrl(attributes.getValue(i)));
                if (localName.equalsIgnoreCase("userInteractionAllowed"))
                    webview.setUserInteractionAllowed(parseBoolean(attributes.getValue(i)));
                if (localName.equalsIgnoreCase("transparent"))
                    webview.setTransparent(parseBoolean(attributes.getValue(i)));
                if (localName.equalsIgnoreCase("scaleToFit"))
                    webview.setScaleToFit(parseBoolean(attributes.getValue(i)));
                if (localName.equalsIgnoreCase("showScrollbars"))
                    webview.setShowScrollbars(parseBoolean(attributes.getValue(i)));
                if (localName.equalsIgnoreCase("openLinksInline"))
                    webview.setOpenLinksInline(parseBoolean(attributes.getValue(i)));
                if (localName.equalsIgnoreCase("showLoadingIndicator"))
                    webview.setShowLoadingIndicator(parseBoolean(attributes.getValue(i)));
            }
        } catch (Exception e) {
            TWXLogger.error("Error when parsing a webviewer element " + e.toString());
        }
        if (webview.isValid(twxDetailPageArticle.subPath, twxDetailPageArticle.articleFile)) {
            webviewers.add(webview);
        }
    }

    /**
     * The scrollable stays open until </scrollable>, so nested buttons, movies, sounds and
     * webviewers attach to it instead of the page.
     */
    private void parseScrollables(Attributes attributes) {
        scrollable = new TWXScrollable();
        parsingScrollable = true;
        try {
            scrollable.setX(x(attributes));
            scrollable.setY(y(attributes));
            scrollable.setW(width(attributes));
            scrollable.setH(height(attributes));
            for (int i = 0; i < attributes.getLength(); i++) {
                String localName = attributes.getLocalName(i);
                if (localName.equalsIgnoreCase("file"))
                    scrollable.setFile(TWXPublicationUtil.getQualifiedFilename(attributes.getValue(i), publication.getPublicationXml()));
                if (localName.equalsIgnoreCase("contentX"))
                    scrollable.setContentX(TWXPublicationUtil.getEffectiveDimension(Double.parseDouble(attributes.getValue(i)), publication.getPublicationXml()));
                if (localName.equalsIgnoreCase("contentY"))
                    scrollable.setContentY(TWXPublicationUtil.getEffectiveDimension(Double.parseDouble(attributes.getValue(i)), publication.getPublicationXml()));
                if (localName.equalsIgnoreCase("contentWidth"))
                    scrollable.setContentW(TWXPublicationUtil.getEffectiveDimension(Double.parseDouble(attributes.getValue(i)), publication.getPublicationXml()));
                if (localName.equalsIgnoreCase("contentHeight"))
                    scrollable.setContentH(TWXPublicationUtil.getEffectiveDimension(Double.parseDouble(attributes.getValue(i)), publication.getPublicationXml()));
                if (localName.equalsIgnoreCase("showScrollbars"))
                    scrollable.setShowScrollbars(parseBoolean(attributes.getValue(i)));
                if (localName.equalsIgnoreCase("enablePaging"))
                    scrollable.setEnablePaging(parseBoolean(attributes.getValue(i)));
                if (localName.equalsIgnoreCase("enableZooming"))
                    scrollable.setEnableZooming(parseBoolean(attributes.getValue(i)));
                if (localName.equals("analyticsName".toLowerCase(Locale.ENGLISH)))
                    scrollable.setAnalyticsName(attributes.getValue(i));
            }
        } catch (Exception e) {
            TWXLogger.error("Error when parsing a scrollable element" + e.toString());
        }
        if (scrollable.isValid(twxDetailPageArticle.subPath, twxDetailPageArticle.articleFile)) {
            scrollables.add(scrollable);
        }
    }

    /**
     * Inside <button> the action takes the button's box and is attached to that button. Outside,
     * it keeps its own box and is wrapped in a new button added to buttonsActions, which then
     * needs an enclosing <actions>.
     */
    private void parseAction(Attributes attributes) {
        TWXAction action = new TWXAction();
        try {
            if (!parsingButtons) {
                action.setX(x(attributes));
                action.setY(y(attributes));
                action.setW(width(attributes));
                action.setH(height(attributes));
            }
            for (int i = 0; i < attributes.getLength(); i++) {
                String localName = attributes.getLocalName(i);
                if (localName.equalsIgnoreCase("action"))
                    action.setActionWidget(attributes.getValue(i));
                if (localName.equalsIgnoreCase("option"))
                    action.setOption(attributes.getValue(i));
                if (localName.equalsIgnoreCase("slideshow"))
                    action.setSlideshow(attributes.getValue(i));
                if (localName.equalsIgnoreCase("slide"))
                    action.setSlide(attributes.getValue(i));
                if (localName.equalsIgnoreCase("movie"))
                    action.setMovie(Double.parseDouble(attributes.getValue(i)));
                if (localName.equalsIgnoreCase("loop"))
                    action.setLoop(parseBoolean(attributes.getValue(i)));
                if (localName.equalsIgnoreCase("sound"))
                    action.setSound(Double.parseDouble(attributes.getValue(i)));
                if (localName.equalsIgnoreCase("article"))
                    action.setArticle(attributes.getValue(i));
                if (localName.equalsIgnoreCase("page"))
                    action.setPage(attributes.getValue(i));
                // The url is stored as given; unlike weblinks, it is not passed through parseUrl.
                if (localName.equalsIgnoreCase("url"))
                    action.setUrl(attributes.getValue(i));
            }
        } catch (Exception e) {
            TWXLogger.error("Error when parsing a action element" + e.toString());
        }

        // binnen een button worden x y w en h van de button overgenomen

        if (parsingButtons) {
            action.copyDimensionsFromButton(button);
        }

        if (action.isValid()) {
            if (parsingButtons) {
                button.addAction(action);
            } else {
                button = new TWXButton();
                button.setX(action.getX());
                button.setY(action.getY());
                button.setW(action.getW());
                button.setH(action.getH());
                button.addAction(action);
                buttonsActions.add(button);
            }
        }
    }

    /**
     * A missing or non-numeric id throws before the box is read. Duplicates with the same url and
     * position are dropped.
     */
    private void parseSound(Attributes attributes) {
        sound = new TWXSound();
        try {
            sound.setId(Integer.parseInt(attributes.getValue("id")));
            sound.setX(x(attributes));
            sound.setY(y(attributes));
            sound.setW(width(attributes));
            sound.setH(height(attributes));
            for (int i = 0; i < attributes.getLength(); i++) {
                String localName = attributes.getLocalName(i);
                if (localName.equalsIgnoreCase("auto"))
                    sound.setAuto(parseBoolean(attributes.getValue(i)));
                if (localName.equalsIgnoreCase("loop"))
                    sound.setLoop(parseBoolean(attributes.getValue(i)));
                if (localName.equalsIgnoreCase("delay"))
                    sound.setDelay(Float.parseFloat(attributes.getValue(i)));
                if (localName.equalsIgnoreCase("movie"))
                    sound.setUrl(attributes.getValue(i));
                if (localName.equals("analyticsName".toLowerCase(Locale.ENGLISH)))
                    sound.setAnalyticsName(attributes.getValue(i));
            }
        } catch (Exception e) {
            TWXLogger.error("Error when parsing a sound element " + e.toString());
        }
        if (sound.isValid(twxDetailPageArticle.subPath, twxDetailPageArticle.articleFile)) {
            if (isUnique(sounds, sound))
                sounds.add(sound);
        }
    }

    /**
     * Urls are compared case-insensitively and positions by exact equality, so sounds a fraction
     * apart are both kept.
     */
    private boolean isUnique(ArrayList<TWXSound> sounds, TWXSound sound) {
        boolean unique = true;
        for (TWXSound existingSounds : sounds) {
            if (existingSounds.getUrl().equalsIgnoreCase(sound.getUrl()) && existingSounds.getX() == sound.getX() && existingSounds.getY() == sound.getY()) {
                unique = false;
                break;
            }
        }
        return unique;
    }

    private void parseImageSequence(Attributes attributes) {
        imagesequence = new TWXImageSequence();
        try {
            // Coordinates are truncated to int, e.g. 10.7 becomes 10.
            imagesequence.setX((int) x(attributes));
            imagesequence.setY((int) y(attributes));
            imagesequence.setW((int) width(attributes));
            imagesequence.setH((int) height(attributes));
            // Loop defaults to true unless a loop attribute says otherwise.
            imagesequence.setLoop(true);
            for (int i = 0; i < attributes.getLength(); i++) {
                String localName = attributes.getLocalName(i);
                if (localName.equalsIgnoreCase("basepath"))
                    imagesequence.setBasepath(attributes.getValue(i));
                if (localName.equalsIgnoreCase("format"))
                    imagesequence.setFormat(attributes.getValue(i));
                if (localName.equalsIgnoreCase("count"))
                    imagesequence.setCount(Integer.parseInt(attributes.getValue(i)));
                if (localName.equalsIgnoreCase("reverse"))
                    imagesequence.setReverse(parseBoolean(attributes.getValue(i)));
                if (localName.equalsIgnoreCase("loop"))
                    imagesequence.setLoop(parseBoolean(attributes.getValue(i)));
                if (localName.equals("analyticsName".toLowerCase(Locale.ENGLISH)))
                    imagesequence.setAnalyticsName(attributes.getValue(i));
                if (localName.equalsIgnoreCase("allowSwiping"))
                    imagesequence.setAllowSwiping(parseBoolean(attributes.getValue(i)));
                if (localName.equalsIgnoreCase("tapPlayPause"))
                    imagesequence.setTapPlayPause(parseBoolean(attributes.getValue(i)));
                if (localName.equalsIgnoreCase("autoPlay"))
                    imagesequence.setAutoPlay(parseBoolean(attributes.getValue(i)));
                if (localName.equalsIgnoreCase("interval"))
                    imagesequence.setInterval(Float.parseFloat(attributes.getValue(i)));
                if (localName.equalsIgnoreCase("delay"))
                    imagesequence.setDelay(Float.parseFloat(attributes.getValue(i)));
            }
        } catch (Exception e) {
            TWXLogger.error("Error when parsing a imagesequence element " + e.toString());
        }
        if (imagesequence.isValid(twxDetailPageArticle.subPath, twxDetailPageArticle.articleFile)) {
            sequences.add(imagesequence);
        }
    }

    /**
     * Marks the button as open until </button> so nested actions attach to it. Requires an
     * enclosing <buttons>.
     */
    private void parseButtons(Attributes attributes) {
        button = new TWXButton();
        parsingButtons = true;
        try {
            button.setX(x(attributes));
            button.setY(y(attributes));
            button.setW(width(attributes));
            button.setH(height(attributes));
            for (int i = 0; i < attributes.getLength(); i++) {
                String localName = attributes.getLocalName(i);
                if (localName.equalsIgnoreCase("normal"))
                    button.setNormal(attributes.getValue(i));
                if (localName.equalsIgnoreCase("click"))
                    button.setClick(TWXPublicationUtil.getQualifiedFilename(attributes.getValue(i), publication.getPublicationXml()));
            }
        } catch (Exception e) {
            TWXLogger.debug("Error when parsing a button element " + e.toString());
        }

        if (button.isValid(twxDetailPageArticle.subPath, twxDetailPageArticle.articleFile)) {
            buttons.add(button);
        }
    }

    /**
     * Returns the page currently being filled for the active orientation. Collections closed after
     * </page> still attach to that last page until a new <page> replaces it.
     */
    private TWXPage getLandOrPortrait(boolean addToPortrait) {
        return addToPortrait ? portpage : landpage;
    }

    private boolean parseBoolean(String attribute, Attributes attributes) {
        String value = attributes.getValue(attribute);
        return value.toLowerCase(Locale.ENGLISH).equals("yes");
    }

    /**
     * Only "yes", in any letter case, is true. "true" or "1" give false, and a null value throws.
     */
    private boolean parseBoolean(String value) {
        return value.toLowerCase(Locale.ENGLISH).equals("yes");
    }

    /**
     * Format URl to correct URL
     */
    private String parseUrl(String url) {
        if (!url.startsWith("goto_") && !url.startsWith("go_to_")) {
            Uri uri = Uri.parse(url);
            if (uri.getScheme() == null) {
                url = "http://" + url;
            }
        }
        return url;
    }

    /**
     * Dimensions pass through getEffectiveDimension with the current publication xml type. The
     * layout attribute of <publication> must therefore be read before any page or element
     * coordinates.
     */
    private double width(Attributes attributes) {
        return TWXPublicationUtil.getEffectiveDimension(caseCheck("width", "w", attributes), publication.getPublicationXml());
    }

    private double height(Attributes attributes) {
        return TWXPublicationUtil.getEffectiveDimension(caseCheck("height", "h", attributes), publication.getPublicationXml());
    }

    private double x(Attributes attributes) {
        return TWXPublicationUtil.getEffectiveDimension(caseCheck("x", "X", attributes), publication.getPublicationXml());
    }

    private double y(Attributes attributes) {
        return TWXPublicationUtil.getEffectiveDimension(caseCheck("y", "Y", attributes), publication.getPublicationXml());
    }

    /**
     * Prefers the first attribute name and falls back to the second when the first is missing or
     * empty. If both are missing, Double.parseDouble(null) throws, so every element read through
     * x, y, width and height needs one of the two names.
     */
    private double caseCheck(String one, String two, Attributes attributes) {
        if (TextUtils.isEmpty(one) && TextUtils.isEmpty(two)) {
            return 0;
        } else {
            if (TextUtils.isEmpty(attributes.getValue(one))) {
                return Double.parseDouble(attributes.getValue(two));
            } else {
                return Double.parseDouble(attributes.getValue(one));
            }
        }
    }

    /**
     * The default applies only when the attribute is missing or empty. A present but non-numeric
     * value still throws NumberFormatException.
     */
    private double parseDoubleAttribute(String at, Attributes attributes, double defaultvalue) {
        return !TextUtils.isEmpty(attributes.getValue(at)) ? Double.parseDouble(attributes.getValue(at)) : defaultvalue;
    }

}
