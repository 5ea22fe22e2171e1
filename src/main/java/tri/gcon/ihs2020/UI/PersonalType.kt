/*
 * Item kinds PersonalButton maps to server attribute names.
 */
package tri.gcon.ihs2020.UI

enum class PersonalType {
    PRESENTATION,
    SESSION,
    TOPIC,
    POSTER
}
