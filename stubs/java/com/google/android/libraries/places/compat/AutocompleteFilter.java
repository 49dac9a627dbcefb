// Stand-in for the Places compat library's AutocompleteFilter: restricts predictions by place
// type. The local place book has no types, so a filter changes nothing; callers pass null.
package com.google.android.libraries.places.compat;

public final class AutocompleteFilter {

    private AutocompleteFilter() {
    }
}
