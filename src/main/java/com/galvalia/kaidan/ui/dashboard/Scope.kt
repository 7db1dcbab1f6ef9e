package com.galvalia.kaidan.ui.dashboard

/**
 * The drill-down scope applied to dashboard queries. Home opens as the global
 * [All] scope; drilling into a bucket narrows it.
 */
sealed interface Scope {
    /** Whole company — the default. */
    data object All : Scope

    /** Constrained to one app (order series). */
    data class App(val series: String) : Scope

    /** Scoped to one location (warehouse). */
    data class Location(val code: String) : Scope

    /** Scoped to one agent / customer. */
    data class Agent(val code: String) : Scope

    /** "Not app" bucket. */
    data object NotApp : Scope
}
