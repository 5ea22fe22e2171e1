/*
 * Mutable holder of question fields; reading id, name or description before assigning them throws,
 * while the rest have defaults.
 */
package tri.gcon.ihs2020.Activities.Survey

class QuestionObj {
    lateinit var id : String
    lateinit var name : String
    lateinit var description : String
    var required : Boolean = false
    var last : Boolean = false
    var image : Boolean = false
    var type : String = "empty"
    var maximum : Int = 0
    var order : Int = 0
}
