/*
 * Shows a PDF file as a white-backed reader view that fits pages to the view width and stacks them
 * vertically; the preview quality coefficient, fit type and page mode are set before the file at
 * filePath is opened with the given password.
 */
package com.allalin.twixlreader.views.detail.article.uibase.pdf;

import android.content.Context;
import android.graphics.Color;

import com.epapyrus.plugpdf.core.PropertyManager;
import com.epapyrus.plugpdf.core.viewer.BasePlugPDFDisplay;
import com.epapyrus.plugpdf.core.viewer.ReaderView;

public class TWXUIPdfView extends ReaderView {
    public TWXUIPdfView(Context context, String filePath, String password) {
        super(context);
        PropertyManager.setPreviewQualityCoef(2.0);
        setFitType(BasePlugPDFDisplay.FitType.WIDTH);
        setPageDisplayMode(BasePlugPDFDisplay.PageDisplayMode.VERTICAL);
        openFile(filePath, password);
        setBackgroundColor(Color.WHITE);
    }
}
