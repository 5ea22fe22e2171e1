/*
 * Holds one adapter row, either a participant's fields or a message text. The type field picks the
 * layout, defaulting to 0 (PARTICIPANT).
 */
package tri.gcon.ihs2020.Fragments.Networking

class NetworkingParticipantObj()
{
    companion object
    {
        val PARTICIPANT = 0
        var MESSAGE = 1
            private set
        var PARTICIPANTMODULE = 2
            private set
    }

    var id = 0
    var firstname = ""
    var surname = ""
    var company = ""
    var message = ""
    var searchName = ""
    var country = ""
    var participation = "passive"

    var type = 0

    constructor(type: Int) : this()
    {
        this.type = type
    }
}
