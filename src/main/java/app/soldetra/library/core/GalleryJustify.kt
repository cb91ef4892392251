/*
 * Maps each gallery justification option to the lowercase string stored in wire.
 */
package app.soldetra.library.core

enum class GalleryJustify(val wire: String) {
    LEFT("left"),
    RIGHT("right"),
    CENTER("center"),
    EVENLY("evenly");
}
