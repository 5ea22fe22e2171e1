/*
 * Plain holder for one news row or one placeholder row in the news list.
 */
package tri.gcon.ihs2020.Activities.News

class NewsObj {
    lateinit var startTime: String
    lateinit var text: String
    lateinit var type: String
    var read: Boolean = false

    //0 News item
    //1 Empty
    //4 Error
    var buttonType: Int = 0

}
