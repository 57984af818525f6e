/*
 * A Realm-stored record of how one grid cell is drawn: its column and row span, row height,
 * backgrounds, cover padding, per-side border widths, colours and opacities, and the typography,
 * colours, padding and text transforms of a title and a subtitle. Links to a project and to two
 * fonts are each kept twice, as an id string and as an object reference, and no method keeps the
 * two in step. Colours are strings, and their opacities sit in separate float fields. Every method
 * is a plain getter or setter. The constructor only sets eight opacity fields to full, so every
 * other field starts at null, 0 or 0f.
 */
package com.allalin.twixlreader.shared.model.realm;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

/**
 * As a RealmObject subclass, each field is stored as a column. On an instance managed by a Realm,
 * each setter writes through to the database, so it must run inside a write transaction.
 */
public class TWXCellStyle extends RealmObject {

	/**
	 * The primary key, which may not be null, so set it before the object is added to a Realm. Two
	 * stored styles cannot share one id value.
	 */
	@PrimaryKey
	@Required
	private String id;

	/**
	 * Kept apart from project: setProjectId leaves the project reference as it is, and setProject
	 * leaves this id as it is, so a caller that needs both must set both.
	 */
	private String projectId;
	private TWXProject project;
	
	/**
	 * Any string is accepted; nothing here checks it against a set of allowed values.
	 */
	private String coverScaling;
	
	/**
	 * Spans are floats, so fractional values such as 1.5 can be stored. The constructor does not
	 * set them, so they start at 0f.
	 */
	private float colSpan;
	private float rowSpan;
	private float rowHeight;
	/**
	 * The colour string and its alpha are stored apart; the alpha is in
	 * cellBackgroundColorOpacity, which starts at 1f.
	 */
	private String cellBackgroundColor;
	
	/**
	 * Text sizes start at 0f until set; nothing here supplies a fallback size.
	 */
	private float titleSize;
	private float subtitleSize;
	
	private float titleLineHeight;
	private float subtitleLineHeight;
	
	/**
	 * The same id-and-reference pairing as projectId and project: updating one does not update the
	 * other.
	 */
	private String titleFontId;
	private TWXCustomFont titleFont;
	
	private String subtitleFontId;
	private TWXCustomFont subtitleFont;
	
	/**
	 * Alignment values are free strings and stay null until set.
	 */
	private String titleHorizontalAlignment;
	private String subtitleHorizontalAlignment;
	
	private String titleVerticalAlignment;
	private String subtitleVerticalAlignment;
	
	private String titleColor;
	private String titleBackgroundColor;
	/**
	 * Unlike the eight opacity fields set in the constructor, this one and
	 * subtitleBackgroundOpacity are not set there. A new TWXCellStyle therefore has
	 * titleColorOpacity 1.0 but titleBackgroundOpacity 0.0.
	 */
	private float titleBackgroundOpacity;
	/**
	 * Title and subtitle paddings are ints, while cover paddings are floats. A cover padding of
	 * 2.5 can be stored, but a title padding can only hold whole numbers.
	 */
	private int titlePaddingTop;
	private int titlePaddingRight;
	private int titlePaddingBottom;
	private int titlePaddingLeft;
	
	private String subtitleColor;
	private String subtitleBackgroundColor;
	private float subtitleBackgroundOpacity;
	private int subtitlePaddingTop;
	private int subtitlePaddingRight;
	private int subtitlePaddingBottom;
	private int subtitlePaddingLeft;
	
	/**
	 * Cover colour and padding are separate from the cell background; coverBackgroundColorOpacity
	 * starts at 1f.
	 */
	private String coverBackgroundColor;
	private float coverPaddingTop;
	private float coverPaddingRight;
	private float coverPaddingBottom;
	private float coverPaddingLeft;
	
	/**
	 * Each side has its own width, colour and opacity, spread across three groups of fields.
	 * Changing one side leaves the other three as they are.
	 */
	private float borderWidthTop;
	private float borderWidthRight;
	private float borderWidthBottom;
	private float borderWidthLeft;
	
	private String borderColorTop;
	private String borderColorRight;
	private String borderColorBottom;
	private String borderColorLeft;
	
	/**
	 * The Toc variants are stored separately from the plain title and subtitle transforms, so
	 * setting one does not change the other.
	 */
	private String titleTextTransform;
	private String subtitleTextTransform;
	private String titleTocTextTransform;
	private String subtitleTocTextTransform;
	
	/**
	 * Realm keeps an index on sessionId, which speeds up queries that match on it at some extra
	 * cost per write.
	 */
	@Index
	private String sessionId;
	
	/**
	 * These eight fields start at 1f through the constructor, so a style with no opacity set draws
	 * at full opacity.
	 */
	private float borderColorBottomOpacity;
	private float borderColorLeftOpacity;
	private float borderColorRightOpacity;
	private float borderColorTopOpacity;
	private float cellBackgroundColorOpacity;
	private float coverBackgroundColorOpacity;
	private float subtitleColorOpacity;
	private float titleColorOpacity;
	

	/**
	 * Give the id its value before the object becomes managed, because it serves as the primary
	 * key.
	 */
	public void setId(String id){
		this.id = id;
	}
	
	public String getId(){
		return this.id;
	}
	
	public void setProjectId(String projectId){
		this.projectId = projectId;
	}
	
	public String getProjectId(){
		return this.projectId;
	}
	
	/**
	 * Only the reference is stored; projectId stays as it was.
	 */
	public void setProject(TWXProject project){
		this.project = project;
	}
	
	public TWXProject getProject(){
		return this.project;
	}

	public void setCoverScaling(String coverScaling){
		this.coverScaling = coverScaling;
	}
	
	public String getCoverScaling(){
		return this.coverScaling;
	}
	
	public void setColSpan(float colSpan){
		this.colSpan = colSpan;
	}
	
	public float getColSpan(){
		return this.colSpan;
	}
	
	public void setRowSpan(float rowSpan){
		this.rowSpan = rowSpan;
	}
	
	public float getRowSpan(){
		return this.rowSpan;
	}
	
	public void setRowHeight(float rowHeight){
		this.rowHeight = rowHeight;
	}
	
	public float getRowHeight(){
		return this.rowHeight;
	}
	

	public String getCellBackgroundColor() {
		return cellBackgroundColor;
	}

	public void setCellBackgroundColor(String cellBackgroundColor) {
		this.cellBackgroundColor = cellBackgroundColor;
	}
	
	public void setTitleSize(float titleSize){
		this.titleSize = titleSize;
	}
	
	public float getTitleSize(){
		return this.titleSize;
	}
	
	public void setSubtitleSize(float subtitleSize){
		this.subtitleSize = subtitleSize;
	}
	
	public float getSubtitleSize(){
		return this.subtitleSize;
	}
	
	public void setTitleLineHeight(float titleLineHeight){
		this.titleLineHeight = titleLineHeight;
	}
	
	public float getTitleLineHeight(){
		return this.titleLineHeight;
	}
	
	public void setSubtitleLineHeight(float subtitleLineHeight){
		this.subtitleLineHeight = subtitleLineHeight;
	}
	
	public float getSubtitleLineHeight(){
		return this.subtitleLineHeight;
	}
	
	public void setTitleFontId(String titleFontId){
		this.titleFontId = titleFontId;
	}
	
	public String getTitleFontId(){
		return this.titleFontId;
	}
	
	/**
	 * The font reference and titleFontId are independent, so a caller replacing the font should
	 * set the id as well if both are read.
	 */
	public void setTitleFont(TWXCustomFont titleFont){
		this.titleFont = titleFont;
	}
	
	public TWXCustomFont getTitleFont(){
		return this.titleFont;
	}
	
	public void setSubtitleFontId(String subtitleFontId){
		this.subtitleFontId = subtitleFontId;
	}
	
	public String getSubtitleFontId(){
		return this.subtitleFontId;
	}
	
	public void setSubtitleFont(TWXCustomFont subtitleFont){
		this.subtitleFont = subtitleFont;
	}
	
	public TWXCustomFont getSubtitleFont(){
		return this.subtitleFont;
	}
	
	public void setTitleHorizontalAlignment(String titleHorizontalAlignment){
		this.titleHorizontalAlignment = titleHorizontalAlignment;
	}
	
	public String getTitleHorizontalAlignment(){
		return this.titleHorizontalAlignment;
	}
	
	public void setSubtitleHorizontalAlignment(String subtitleHorizontalAlignment){
		this.subtitleHorizontalAlignment = subtitleHorizontalAlignment;
	}
	
	public String getSubtitleHorizontalAlignment(){
		return this.subtitleHorizontalAlignment;
	}
	
	public void setTitleVerticalAlignment(String titleVerticalAlignment){
		this.titleVerticalAlignment = titleVerticalAlignment;
	}
	
	public String getTitleVerticalAlignment(){
		return this.titleVerticalAlignment;
	}
	
	
	public void setSubtitleVerticalAlignment(String subtitleVerticalAlignment){
		this.subtitleVerticalAlignment = subtitleVerticalAlignment;
	}
	
	public String getSubtitleVerticalAlignment(){
		return this.subtitleVerticalAlignment;
	}
	

	public String getTitleColor() {
		return titleColor;
	}

	public void setTitleColor(String titleColor) {
		this.titleColor = titleColor;
	}
	
	public String getTitleBackgroundColor() {
		return titleBackgroundColor;
	}

	public void setTitleBackgroundColor(String titleBackgroundColor) {
		this.titleBackgroundColor = titleBackgroundColor;
	}

	/**
	 * No clamping: any float is stored, including values outside 0 to 1.
	 */
	public void setTitleBackgroundOpacity(float titleBackgroundOpacity) {
		this.titleBackgroundOpacity = titleBackgroundOpacity;
	}

	public float getTitleBackgroundOpacity() {
		return this.titleBackgroundOpacity;
	}
	

	
	/**
	 * Stored as an int, so callers converting from fractional units must round before calling.
	 */
	public void setTitlePaddingTop(int titlePaddingTop){
		this.titlePaddingTop = titlePaddingTop;
	}
	
	public int getTitlePaddingTop(){
		return this.titlePaddingTop;
	}
	
	public void setTitlePaddingRight(int titlePaddingRight){
		this.titlePaddingRight = titlePaddingRight;
	}
	
	public int getTitlePaddingRight(){
		return this.titlePaddingRight;
	}
	
	public void setTitlePaddingBottom(int titlePaddingBottom){
		this.titlePaddingBottom = titlePaddingBottom;
	}
	
	public int getTitlePaddingBottom(){
		return this.titlePaddingBottom;
	}
	
	public void setTitlePaddingLeft(int titlePaddingLeft){
		this.titlePaddingLeft = titlePaddingLeft;
	}
	
	public int getTitlePaddingLeft(){
		return this.titlePaddingLeft;
	}
	
	
	public String getSubtitleColor() {
		return subtitleColor;
	}

	public void setSubtitleColor(String subtitleColor) {
		this.subtitleColor = subtitleColor;
	}

	public String getSubtitleBackgroundColor() {
		return subtitleBackgroundColor;
	}

	public void setSubtitleBackgroundColor(String subtitleBackgroundColor) {
		this.subtitleBackgroundColor = subtitleBackgroundColor;
	}

	public void setSubtitleBackgroundOpacity(float subtitleBackgroundOpacity) {
		this.subtitleBackgroundOpacity = subtitleBackgroundOpacity;
	}

	public float getSubtitleBackgroundOpacity() {
		return this.subtitleBackgroundOpacity;
	}
	
	/**
	 * Same int storage and no range check as the title paddings; negative values are kept as
	 * given.
	 */
	public void setSubtitlePaddingTop(int subtitlePaddingTop){
		this.subtitlePaddingTop = subtitlePaddingTop;
	}
	
	public int getSubtitlePaddingTop(){
		return this.subtitlePaddingTop;
	}
	
	public void setSubtitlePaddingRight(int subtitlePaddingRight){
		this.subtitlePaddingRight = subtitlePaddingRight;
	}
	
	public int getSubtitlePaddingRight(){
		return this.subtitlePaddingRight;
	}
	
	public void setSubtitlePaddingBottom(int subtitlePaddingBottom){
		this.subtitlePaddingBottom = subtitlePaddingBottom;
	}
	
	public int getSubtitlePaddingBottom(){
		return this.subtitlePaddingBottom;
	}
	
	public void setSubtitlePaddingLeft(int subtitlePaddingLeft){
		this.subtitlePaddingLeft = subtitlePaddingLeft;
	}
	
	public int getSubtitlePaddingLeft(){
		return this.subtitlePaddingLeft;
	}
	

	public String getCoverBackgroundColor() {
		return coverBackgroundColor;
	}

	public void setCoverBackgroundColor(String coverBackgroundColor) {
		this.coverBackgroundColor = coverBackgroundColor;
	}
	
	/**
	 * Cover paddings accept fractional values, unlike title and subtitle paddings.
	 */
	public void setCoverPaddingTop(float coverPaddingTop){
		this.coverPaddingTop = coverPaddingTop;
	}
	
	public float getCoverPaddingTop(){
		return this.coverPaddingTop;
	}
	
	public void setCoverPaddingRight(float coverPaddingRight){
		this.coverPaddingRight = coverPaddingRight;
	}
	
	public float getCoverPaddingRight(){
		return this.coverPaddingRight;
	}
	
	public void setCoverPaddingBottom(float coverPaddingBottom){
		this.coverPaddingBottom = coverPaddingBottom;
	}
	
	public float getCoverPaddingBottom(){
		return this.coverPaddingBottom;
	}
	
	public void setCoverPaddingLeft(float coverPaddingLeft){
		this.coverPaddingLeft = coverPaddingLeft;
	}
	
	public float getCoverPaddingLeft(){
		return this.coverPaddingLeft;
	}
	

	/**
	 * Widths are stored as given; 0f, the starting value, is kept like any other width.
	 */
	public void setBorderWidthTop(float borderWidthTop){
		this.borderWidthTop = borderWidthTop;
	}
	
	public float getBorderWidthTop(){
		return this.borderWidthTop;
	}
	
	public void setBorderWidthRight(float borderWidthRight){
		this.borderWidthRight = borderWidthRight;
	}
	
	public float getBorderWidthRight(){
		return this.borderWidthRight;
	}
	
	public void setBorderWidthBottom(float borderWidthBottom){
		this.borderWidthBottom = borderWidthBottom;
	}
	
	public float getBorderWidthBottom(){
		return this.borderWidthBottom;
	}
	
	public void setBorderWidthLeft(float borderWidthLeft){
		this.borderWidthLeft = borderWidthLeft;
	}
	
	public float getBorderWidthLeft(){
		return this.borderWidthLeft;
	}
	
	
	/**
	 * Each side keeps its own colour string, and each starts as null.
	 */
	public void setBorderColorTop(String borderColorTop){
		this.borderColorTop = borderColorTop;
	}
	
	public String getBorderColorTop(){
		return this.borderColorTop;
	}
	
	public void setBorderColorRight(String borderColorRight){
		this.borderColorRight = borderColorRight;
	}
	
	public String getBorderColorRight(){
		return this.borderColorRight;
	}
	
	public void setBorderColorBottom(String borderColorBottom){
		this.borderColorBottom = borderColorBottom;
	}
	
	public String getBorderColorBottom(){
		return this.borderColorBottom;
	}
	
	public void setBorderColorLeft(String borderColorLeft){
		this.borderColorLeft = borderColorLeft;
	}
	
	public String getBorderColorLeft(){
		return this.borderColorLeft;
	}
	
	
	public void setTitleTextTransform(String titleTextTransform){
		this.titleTextTransform = titleTextTransform;
	}
	
	public String getTitleTextTransform(){
		return this.titleTextTransform;
	}
	
	public void setSubtitleTextTransform(String subtitleTextTransform){
		this.subtitleTextTransform = subtitleTextTransform;
	}
	
	public String getSubtitleTextTransform(){
		return this.subtitleTextTransform;
	}
	
	
	/**
	 * Stored apart from titleTextTransform; readers choose which of the two to apply.
	 */
	public void setTitleTocTextTransform(String titleTocTextTransform){
		this.titleTocTextTransform = titleTocTextTransform;
	}
	
	public String getTitleTocTextTransform(){
		return this.titleTocTextTransform;
	}
	
	public void setSubtitleTocTextTransform(String subtitleTocTextTransform){
		this.subtitleTocTextTransform = subtitleTocTextTransform;
	}

	public String getSubtitleTocTextTransform(){
		return this.subtitleTocTextTransform;
	}
	
	/**
	 * The field behind this setter is indexed, so lookups by session use that index.
	 */
	public void setSessionId(String sessionId){
		this.sessionId = sessionId;
	}
	
	public String getSessionId(){
		return this.sessionId;
	}
	
	/**
	 * Realm needs a public no-argument constructor. The eight colour opacities are set to 1f here
	 * so they start fully opaque, while the two background opacities keep their 0f default.
	 */
	public TWXCellStyle(){
		super();
		
		this.borderColorBottomOpacity = 1f;
		this.borderColorLeftOpacity = 1f;
		this.borderColorRightOpacity = 1f;
		this.borderColorTopOpacity = 1f;
		this.cellBackgroundColorOpacity = 1f;
		this.coverBackgroundColorOpacity = 1f;
		this.subtitleColorOpacity = 1f;
		this.titleColorOpacity = 1f;
	}
	
	
	/**
	 * Overwrites the 1f starting value; no range check is made.
	 */
	public void setBorderColorBottomOpacity(float borderColorBottomOpacity){
		this.borderColorBottomOpacity = borderColorBottomOpacity;
	}
	
	public float getBorderColorBottomOpacity(){
		return this.borderColorBottomOpacity;
	}
	
	public void setBorderColorLeftOpacity(float borderColorLeftOpacity){
		this.borderColorLeftOpacity = borderColorLeftOpacity;
	}
	
	public float getBorderColorLeftOpacity(){
		return this.borderColorLeftOpacity;
	}
	
	public void setBorderColorRightOpacity(float borderColorRightOpacity){
		this.borderColorRightOpacity = borderColorRightOpacity;
	}
	
	public float getBorderColorRightOpacity(){
		return this.borderColorRightOpacity;
	}

	public void setBorderColorTopOpacity(float borderColorTopOpacity){
		this.borderColorTopOpacity = borderColorTopOpacity;
	}
	
	public float getBorderColorTopOpacity(){
		return this.borderColorTopOpacity;
	}
	
	
	
	/**
	 * Pairs with cellBackgroundColor; the alpha is kept separate from the colour string.
	 */
	public void setCellBackgroundColorOpacity(float cellBackgroundColorOpacity){
		this.cellBackgroundColorOpacity = cellBackgroundColorOpacity;
	}
	
	public float getCellBackgroundColorOpacity(){
		return this.cellBackgroundColorOpacity;
	}
	
	
	public void setCoverBackgroundColorOpacity(float coverBackgroundColorOpacity){
		this.coverBackgroundColorOpacity = coverBackgroundColorOpacity;
	}
	
	public float getCoverBackgroundColorOpacity(){
		return this.coverBackgroundColorOpacity;
	}
	
	public void setSubtitleColorOpacity(float subtitleColorOpacity){
		this.subtitleColorOpacity = subtitleColorOpacity;
	}
	
	public float getSubtitleColorOpacity(){
		return this.subtitleColorOpacity;
	}
	
	/**
	 * Starts at 1f, from the constructor; any float passed in is stored unchanged.
	 */
	public void setTitleColorOpacity(float titleColorOpacity){
		this.titleColorOpacity = titleColorOpacity;
	}
	
	public float getTitleColorOpacity(){
		return this.titleColorOpacity;
	}
	
	
}
