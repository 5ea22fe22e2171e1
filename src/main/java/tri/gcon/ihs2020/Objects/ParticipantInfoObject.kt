/*
 * Wraps one participant-related item together with a type code from the companion constants. Each
 * secondary constructor stores the code and exactly one of the five lateinit fields. Only that
 * field can be read; the other four stay unset.
 */
package tri.gcon.ihs2020.Objects

class ParticipantInfoObject() {

    // data: participant, topic, session, presentation, poster

    companion object {
        val INFO = 0
        val SESSION = 1
        val PRESENTATION = 2
        val POSTER = 3
        val TOPIC = 4
    }

    /**
     * Stored as passed in and not checked against the object given; readers pick which field to
     * read by this code.
     */
    var type = 0    // typ dat viz companion conts
    lateinit var participant : Participant
    lateinit var presentation : Presentation
    lateinit var session : Session
    lateinit var poster : Poster
    lateinit var topic : Topic

    constructor(type: Int,presentation: Presentation) : this() {
        this.type = type
        this.presentation = presentation
    }

    constructor(type: Int,session: Session) : this() {
        this.type = type
        this.session = session
    }

    constructor(type: Int,participant: Participant) : this() {
        this.type = type
        this.participant = participant
    }

    constructor(type: Int,poster: Poster) : this() {
        this.type = type
        this.poster = poster
    }

    constructor(type: Int,topic: Topic) : this() {
        this.type = type
        this.topic = topic
    }

}
