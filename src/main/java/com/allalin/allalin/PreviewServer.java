package com.allalin.allalin;

// Returned by Allalin.newPreviewServer, which the app never calls; no member is used.
public final class PreviewServer {
}
