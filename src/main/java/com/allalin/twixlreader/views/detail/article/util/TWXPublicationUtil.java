/*
 * Chooses which publication XML to load for a device class and adds density suffixes to asset file
 * names. The XmlTypes enum describes each layout size: its raw point dimensions, scale multiplier,
 * phone flag and XML file name. getXmlFileForDevice checks which XML files exist in the device
 * folder and walks a fixed preference order for that class. getQualifiedFilename uses a type's
 * multiplier to pick @2x or @3x asset names.
 */
package com.allalin.twixlreader.views.detail.article.util;

import com.allalin.twixlreader.shared.kits.TWXFileKit;

import java.util.List;

public class TWXPublicationUtil {

    /**
     * Returns null for an unrecognised deviceType or when none of the preferred files are in the
     * folder.
     */
    public static String getXmlFileForDevice(String deviceFolder, String deviceType) {
        List<String> xmlFiles = TWXFileKit.listContentsOfPath(deviceFolder, ".xml");

        String xmlFile = null;


        // Tablets fall back only to other tablet layouts, ending with the default publication.xml.
        // Android 10" prefers 1280x800, then 1024x600, then the default.
        if (deviceType.equalsIgnoreCase("android10")) {
            if (xmlFiles.contains(XmlTypes.TABLET_ANDROID10.filename())) {
                xmlFile = XmlTypes.TABLET_ANDROID10.filename();

            } else if (xmlFiles.contains(XmlTypes.TABLET_ANDROID7.filename())) {
                xmlFile = XmlTypes.TABLET_ANDROID7.filename();
            } else if (xmlFiles.contains(XmlTypes.TABLET_IPAD.filename())) {
                xmlFile = XmlTypes.TABLET_IPAD.filename();
            }

        } else if (deviceType.equalsIgnoreCase("android7")) {
            if (xmlFiles.contains(XmlTypes.TABLET_ANDROID7.filename())) {
                xmlFile = XmlTypes.TABLET_ANDROID7.filename();

            } else if (xmlFiles.contains(XmlTypes.TABLET_ANDROID10.filename())) {
                xmlFile = XmlTypes.TABLET_ANDROID10.filename();
            } else if (xmlFiles.contains(XmlTypes.TABLET_IPAD.filename())) {
                xmlFile = XmlTypes.TABLET_IPAD.filename();
            }

        } else if (deviceType.equalsIgnoreCase("phone_l")) {
            if (xmlFiles.contains(XmlTypes.PHONE_L.filename())) {
                xmlFile = XmlTypes.PHONE_L.filename();

            } else if (xmlFiles.contains(XmlTypes.PHONE_M.filename())) {
                xmlFile = XmlTypes.PHONE_M.filename();

            } else if (xmlFiles.contains(XmlTypes.PHONE_S.filename())) {
                xmlFile = XmlTypes.PHONE_S.filename();
            }

        } else if (deviceType.equalsIgnoreCase("phone_m")) {
            if (xmlFiles.contains(XmlTypes.PHONE_M.filename())) {
                xmlFile = XmlTypes.PHONE_M.filename();

            } else if (xmlFiles.contains(XmlTypes.PHONE_S.filename())) {
                xmlFile = XmlTypes.PHONE_S.filename();

            } else if (xmlFiles.contains(XmlTypes.PHONE_L.filename())) {
                xmlFile = XmlTypes.PHONE_L.filename();
            }

        } else if (deviceType.equalsIgnoreCase("phone_s")) {
            if (xmlFiles.contains(XmlTypes.PHONE_S.filename())) {
                xmlFile = XmlTypes.PHONE_S.filename();

            } else if (xmlFiles.contains(XmlTypes.PHONE_M.filename())) {
                xmlFile = XmlTypes.PHONE_M.filename();

            } else if (xmlFiles.contains(XmlTypes.PHONE_L.filename())) {
                xmlFile = XmlTypes.PHONE_L.filename();
            }

        }


        return xmlFile;
    }

    public static String getQualifiedFilename(String filename, XmlTypes xmlType) {
        // PDFs are returned untouched, whatever the case of the extension.
        if (TWXFileKit.getExtension(filename).equalsIgnoreCase("pdf")) {
            return filename;
        }

        if (xmlType != null) {
            if (xmlType.getMultiplier() > 1) {
                if (!filename.contains("@" + xmlType.getMultiplier() + "x.")) {
                    // Insert the multiplier before the extension
                    int position = filename.lastIndexOf('.');
                    // A name with no dot is returned without a suffix.
                    if (position != -1) {
                        String beginning = filename.substring(0, position);
                        beginning = beginning + "@" + xmlType.getMultiplier() + "x";

                        String end = filename.substring(position);
                        filename = beginning + end;
                    }
                }
            }
        }

        return filename;
    }

    public static int getEffectiveDimension(double dimension, XmlTypes publicationXmlType) {
        // Rounds to the nearest integer, with halves rounded up. For example, 10.5 gives 11 and
        // -10.5 gives -10.
        return (int) Math.round(dimension);
    }

    public static XmlTypes getPublicationXmlType(XmlTypes publicationXmlType) {
        return publicationXmlType;
    }

    /**
     * Width and height are in unscaled points. The multiplier is the asset scale that
     * getQualifiedFilename applies.
     */
    public enum XmlTypes {
        PHONE_S(568, 320, 2, true),
        PHONE_M(667, 375, 2, true),
        PHONE_L(736, 414, 3, true),

        TABLET_ANDROID7(1024, 600, 1, false), // Android 7"
        TABLET_ANDROID10(1280, 800, 1, false), // Android 10"

        TABLET_IPAD(1024, 768, 1, false);

        private int width;
        private int height;

        private int multiplier;
        private boolean isPhone;

        XmlTypes(int width, int height, int multiplier, boolean isPhone) {
            this.width = width;
            this.height = height;
            this.multiplier = multiplier;
            this.isPhone = isPhone;
        }

        public int getRawWidth() {
            return width;
        }

        public int getRawHeight() {
            return height;
        }

        /**
         * The scaled size is the raw size times the multiplier. PHONE_M, for example, gives 667*2
         * = 1334 wide and 375*2 = 750 high.
         */
        public int getWidth() {
            int multiplier = getMultiplier();

            return width * multiplier;
        }

        public int getHeight() {
            int multiplier = getMultiplier();

            return height * multiplier;
        }

        public int getMultiplier() {
            return multiplier;
        }

        /**
         * Uses the raw dimensions, such as "736x414" for PHONE_L.
         */
        public String getName() {
            return width + "x" + height;
        }

        public String filename() {
            // The 1024x768 type uses the default publication xml
            if (width == 1024 && height == 768) {
                return "publication.xml";
            }

            return "publication_" + getName() + ".xml";
        }

        public boolean isPhone() {
            return isPhone;
        }
    }
}
