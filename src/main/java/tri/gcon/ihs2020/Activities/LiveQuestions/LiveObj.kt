/*
 * Holds one row of the live questions list, either a question or a placeholder.
 */
package tri.gcon.ihs2020.Activities.LiveQuestions

class LiveObj {
    lateinit var time: String
    lateinit var text: String
    lateinit var participantName: String
    lateinit var type: String;
}
