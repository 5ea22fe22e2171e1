/*
 * Holds a thread row; type picks DiscussionInfoAdapter's layout.
 */
package tri.gcon.ihs2020.Activities.Discussion

class RepliesObj {
    lateinit var text: String
    lateinit var participantName: String
    lateinit var type: String
    lateinit var time: String
}
