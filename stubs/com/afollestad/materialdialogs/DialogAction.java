// Stand-in for the material dialog library that the app bundles: the button a callback is for.
package com.afollestad.materialdialogs;

public enum DialogAction {
    POSITIVE, NEGATIVE
}
