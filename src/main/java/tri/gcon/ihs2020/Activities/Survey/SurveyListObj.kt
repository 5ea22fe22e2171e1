/*
 * Mutable holder for one survey entry; its lateinit String fields throw if read before assignment.
 */
package tri.gcon.ihs2020.Activities.Survey

class SurveyListObj {
    lateinit var id: String
    lateinit var name: String
    lateinit var type: String
    var isGame: Boolean = false
    lateinit var time: String
    var anonymous: Boolean = false
    var optionsCount: Int = 0
}
