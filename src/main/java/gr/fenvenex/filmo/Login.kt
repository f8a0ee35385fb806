package gr.fenvenex.filmo

/** The account that signs in to the media server. */
data class Login(val username: String, val password: String)
