/*
 * Wraps one search result as a type code plus the single entity its constructor was given, so
 * readers must check type before touching a field, since the other lateinit fields stay unset.
 */
package tri.gcon.ihs2020.Objects

class SearchObject {
    var type: Int = 0

    /**
     * Reading any lateinit field that no constructor set throws
     * UninitializedPropertyAccessException.
     */
    lateinit var presentation: Presentation
    lateinit var session: Session
    lateinit var poster: Poster
    lateinit var participant: Participant
    lateinit var topic: Topic


    constructor() {}



    constructor(type: Int, presentation: Presentation) {
        this.type = type
        this.presentation = presentation
    }

    constructor(type: Int, session: Session) {
        this.type = type
        this.session = session
    }

    constructor(type: Int, participant: Participant) {
        this.type = type
        this.participant = participant
    }

    constructor(type: Int, poster: Poster) {
        this.type = type
        this.poster = poster
    }

    constructor(type: Int, topic: Topic) {
        this.type = type
        this.topic = topic
    }

    /**
     * Sets only the code and leaves every entity field unset.
     */
    constructor(type: Int) {
        this.type = type
    }

    /**
     * Codes 0 to 7 are distinct, and the setters are private, so outside code can only read them.
     */
    companion object {
        val PARTICIPANT = 0
        var SESSION = 1
            private set
        var PRESENTATION = 2
            private set
        var POSTER = 3
            private set
        var TOPIC = 4
            private set
        var NOTHNING = 5
            private set
        var SEARCHING = 6
            private set
        var STARTSEARCH = 7
            private set
    }
}
