/*
 * Mutable holder of option fields; id, name and type must be assigned before reading.
 */
package tri.gcon.ihs2020.Activities.Survey

class OptionObj {
    lateinit var id : String
    lateinit var name : String
    lateinit var type : String
    var checked : Boolean = false
}
