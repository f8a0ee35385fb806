package gr.fenvenex.filmo

/** A person credited in a title, with an optional photo. */
data class CreditedPerson(val id: Int, val name: String, val photo: String?)
