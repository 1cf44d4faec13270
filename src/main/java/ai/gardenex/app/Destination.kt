package ai.gardenex.app

import android.os.Bundle

/**
 * The app's screens in bottom-nav order: **Home · Locations · Settings**.
 */
enum class Destination(val menuId: Int) {
    HOME(R.id.navHome),
    LOCATIONS(R.id.navLocations),
    SETTINGS(R.id.navSettings);

    companion object {
        private const val KEY = "uvpn_destination"

        /**
         * Returns null for ids not in the menu.
         */
        fun fromMenuId(menuId: Int): Destination? =
            entries.firstOrNull { it.menuId == menuId }

        /** Missing or unknown saved names fall back rather than crash. */
        fun restore(state: Bundle?, fallback: Destination): Destination =
            state?.getString(KEY)?.let { name -> entries.firstOrNull { it.name == name } }
                ?: fallback

        /**
         * Saving the name rather than the ordinal keeps reordering the constants safe.
         */
        fun save(state: Bundle, current: Destination) =
            state.putString(KEY, current.name)
    }
}
