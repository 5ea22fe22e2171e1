/*
 * Lists the eight kinds of button, INFO through MESSAGE.
 */
package tri.gcon.ihs2020.UI

enum class buttonType {
    INFO,
    PERSONAL,
    RATING,
    DOWNLOAD,
    NOTE,
    LIVEQUESTIONS,
    DISCUSSION,
    MESSAGE
}
