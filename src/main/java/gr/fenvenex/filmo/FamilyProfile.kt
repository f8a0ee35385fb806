package gr.fenvenex.filmo

/** A family-member profile. */
data class FamilyProfile(
    val id: String,
    val name: String,
    val color: Int,
    val icon: ProfileIcon = ProfileIcon.Initial
)
