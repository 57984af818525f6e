/*
 * Declares Realm's get/set accessor pairs for a cell style. Each visual setting is its own field:
 * spans and row height, colors stored as strings with a separate float opacity, per-side border
 * colors and widths, and title and subtitle padding, alignment, text transforms, size, line height
 * and font, followed by cover scaling and padding. The style links to its project and to its two
 * custom fonts both by an id string and by a linked object.
 */
package io.realm;

import com.allalin.twixlreader.shared.model.realm.TWXCustomFont;
import com.allalin.twixlreader.shared.model.realm.TWXProject;

public abstract interface TWXCellStyleRealmProxyInterface
{
  public abstract String realmGet$id();
  
  public abstract void realmSet$id(String paramString);
  
  public abstract String realmGet$projectId();
  
  public abstract void realmSet$projectId(String paramString);
  
  /**
   * The project is kept twice, as the projectId string and as a linked TWXProject, and each form
   * has its own getter and setter.
   */
  public abstract TWXProject realmGet$project();
  
  public abstract void realmSet$project(TWXProject paramTWXProject);
  
  /**
   * Row and column spans are floats, so fractional spans can be stored.
   */
  public abstract float realmGet$rowSpan();
  
  public abstract void realmSet$rowSpan(float paramFloat);
  
  public abstract float realmGet$colSpan();
  
  public abstract void realmSet$colSpan(float paramFloat);
  
  /**
   * Row height is a float kept apart from the two spans.
   */
  public abstract float realmGet$rowHeight();
  
  public abstract void realmSet$rowHeight(float paramFloat);
  
  /**
   * Each color in this style is a string paired with a float opacity in a separate field, so
   * reading or writing one color with its opacity takes two calls.
   */
  public abstract float realmGet$cellBackgroundColorOpacity();
  
  public abstract void realmSet$cellBackgroundColorOpacity(float paramFloat);
  
  public abstract String realmGet$cellBackgroundColor();
  
  public abstract void realmSet$cellBackgroundColor(String paramString);
  
  public abstract float realmGet$coverBackgroundColorOpacity();
  
  public abstract void realmSet$coverBackgroundColorOpacity(float paramFloat);
  
  public abstract String realmGet$coverBackgroundColor();
  
  public abstract void realmSet$coverBackgroundColor(String paramString);
  
  /**
   * The title and subtitle background opacities are named without the word Color, unlike the cell
   * and cover opacity fields, so search by these exact names when changing them.
   */
  public abstract float realmGet$titleBackgroundOpacity();
  
  public abstract void realmSet$titleBackgroundOpacity(float paramFloat);
  
  public abstract String realmGet$titleBackgroundColor();
  
  public abstract void realmSet$titleBackgroundColor(String paramString);
  
  public abstract float realmGet$subtitleBackgroundOpacity();
  
  public abstract void realmSet$subtitleBackgroundOpacity(float paramFloat);
  
  public abstract String realmGet$subtitleBackgroundColor();
  
  public abstract void realmSet$subtitleBackgroundColor(String paramString);
  
  public abstract float realmGet$titleColorOpacity();
  
  public abstract void realmSet$titleColorOpacity(float paramFloat);
  
  public abstract String realmGet$titleColor();
  
  public abstract void realmSet$titleColor(String paramString);
  
  public abstract float realmGet$subtitleColorOpacity();
  
  public abstract void realmSet$subtitleColorOpacity(float paramFloat);
  
  public abstract String realmGet$subtitleColor();
  
  public abstract void realmSet$subtitleColor(String paramString);
  
  /**
   * Border colors are kept per side, each with its own opacity, declared in the order bottom, top,
   * left, right.
   */
  public abstract float realmGet$borderColorBottomOpacity();
  
  public abstract void realmSet$borderColorBottomOpacity(float paramFloat);
  
  public abstract String realmGet$borderColorBottom();
  
  public abstract void realmSet$borderColorBottom(String paramString);
  
  public abstract float realmGet$borderColorTopOpacity();
  
  public abstract void realmSet$borderColorTopOpacity(float paramFloat);
  
  public abstract String realmGet$borderColorTop();
  
  public abstract void realmSet$borderColorTop(String paramString);
  
  public abstract float realmGet$borderColorLeftOpacity();
  
  public abstract void realmSet$borderColorLeftOpacity(float paramFloat);
  
  public abstract String realmGet$borderColorLeft();
  
  public abstract void realmSet$borderColorLeft(String paramString);
  
  public abstract float realmGet$borderColorRightOpacity();
  
  public abstract void realmSet$borderColorRightOpacity(float paramFloat);
  
  public abstract String realmGet$borderColorRight();
  
  public abstract void realmSet$borderColorRight(String paramString);
  
  /**
   * Border widths are per-side floats, declared in the order top, right, bottom, left, which
   * differs from the order of the border colors.
   */
  public abstract float realmGet$borderWidthTop();
  
  public abstract void realmSet$borderWidthTop(float paramFloat);
  
  public abstract float realmGet$borderWidthRight();
  
  public abstract void realmSet$borderWidthRight(float paramFloat);
  
  public abstract float realmGet$borderWidthBottom();
  
  public abstract void realmSet$borderWidthBottom(float paramFloat);
  
  public abstract float realmGet$borderWidthLeft();
  
  public abstract void realmSet$borderWidthLeft(float paramFloat);
  
  /**
   * Title and subtitle paddings are ints per side, unlike the cover paddings further down, which
   * are floats.
   */
  public abstract int realmGet$subtitlePaddingLeft();
  
  public abstract void realmSet$subtitlePaddingLeft(int paramInt);
  
  public abstract int realmGet$subtitlePaddingTop();
  
  public abstract void realmSet$subtitlePaddingTop(int paramInt);
  
  public abstract int realmGet$subtitlePaddingRight();
  
  public abstract void realmSet$subtitlePaddingRight(int paramInt);
  
  public abstract int realmGet$subtitlePaddingBottom();
  
  public abstract void realmSet$subtitlePaddingBottom(int paramInt);
  
  public abstract int realmGet$titlePaddingLeft();
  
  public abstract void realmSet$titlePaddingLeft(int paramInt);
  
  public abstract int realmGet$titlePaddingTop();
  
  public abstract void realmSet$titlePaddingTop(int paramInt);
  
  public abstract int realmGet$titlePaddingRight();
  
  public abstract void realmSet$titlePaddingRight(int paramInt);
  
  public abstract int realmGet$titlePaddingBottom();
  
  public abstract void realmSet$titlePaddingBottom(int paramInt);
  
  /**
   * Alignment is stored as a string for each axis, separately for subtitle and title.
   */
  public abstract String realmGet$subtitleHorizontalAlignment();
  
  public abstract void realmSet$subtitleHorizontalAlignment(String paramString);
  
  public abstract String realmGet$subtitleVerticalAlignment();
  
  public abstract void realmSet$subtitleVerticalAlignment(String paramString);
  
  public abstract String realmGet$titleHorizontalAlignment();
  
  public abstract void realmSet$titleHorizontalAlignment(String paramString);
  
  public abstract String realmGet$titleVerticalAlignment();
  
  public abstract void realmSet$titleVerticalAlignment(String paramString);
  
  /**
   * Toc text transforms are stored apart from the plain text transforms, each for subtitle and for
   * title, so four transform strings exist in all.
   */
  public abstract String realmGet$subtitleTocTextTransform();
  
  public abstract void realmSet$subtitleTocTextTransform(String paramString);
  
  public abstract String realmGet$titleTocTextTransform();
  
  public abstract void realmSet$titleTocTextTransform(String paramString);
  
  public abstract String realmGet$subtitleTextTransform();
  
  public abstract void realmSet$subtitleTextTransform(String paramString);
  
  public abstract String realmGet$titleTextTransform();
  
  public abstract void realmSet$titleTextTransform(String paramString);
  
  /**
   * Font size and line height are floats for both subtitle and title.
   */
  public abstract float realmGet$subtitleSize();
  
  public abstract void realmSet$subtitleSize(float paramFloat);
  
  public abstract float realmGet$subtitleLineHeight();
  
  public abstract void realmSet$subtitleLineHeight(float paramFloat);
  
  /**
   * Each font is stored twice: as a font id string and as a linked TWXCustomFont object.
   */
  public abstract String realmGet$subtitleFontId();
  
  public abstract void realmSet$subtitleFontId(String paramString);
  
  public abstract TWXCustomFont realmGet$subtitleFont();
  
  public abstract void realmSet$subtitleFont(TWXCustomFont paramTWXCustomFont);
  
  public abstract float realmGet$titleSize();
  
  public abstract void realmSet$titleSize(float paramFloat);
  
  public abstract float realmGet$titleLineHeight();
  
  public abstract void realmSet$titleLineHeight(float paramFloat);
  
  public abstract String realmGet$titleFontId();
  
  public abstract void realmSet$titleFontId(String paramString);
  
  public abstract TWXCustomFont realmGet$titleFont();
  
  public abstract void realmSet$titleFont(TWXCustomFont paramTWXCustomFont);
  
  /**
   * Cover scaling is a string; the four cover paddings after it are floats.
   */
  public abstract String realmGet$coverScaling();
  
  public abstract void realmSet$coverScaling(String paramString);
  
  public abstract float realmGet$coverPaddingLeft();
  
  public abstract void realmSet$coverPaddingLeft(float paramFloat);
  
  public abstract float realmGet$coverPaddingTop();
  
  public abstract void realmSet$coverPaddingTop(float paramFloat);
  
  public abstract float realmGet$coverPaddingRight();
  
  public abstract void realmSet$coverPaddingRight(float paramFloat);
  
  public abstract float realmGet$coverPaddingBottom();
  
  public abstract void realmSet$coverPaddingBottom(float paramFloat);
  
  /**
   * A session id string is stored with the style, as with every other record declared here.
   */
  public abstract String realmGet$sessionId();
  
  public abstract void realmSet$sessionId(String paramString);
}
