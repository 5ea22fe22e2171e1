/*
 * Holds a discussion row's strings; type picks its DiscussionAdapter layout.
 */
package tri.gcon.ihs2020.Activities.Discussion

class DiscussionObj {
    lateinit var text: String
    lateinit var participantName: String
    lateinit var type: String
    lateinit var time: String
    lateinit var count: String
    lateinit var id: String
}
