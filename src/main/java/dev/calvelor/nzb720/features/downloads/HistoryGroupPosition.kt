package dev.calvelor.nzb720.features.downloads

/** The role a row occupies inside one History section. */
enum class HistoryGroupPosition {
	/**
	 * SINGLE marks a section holding one row, distinct from FIRST and LAST.
	 */
	SINGLE,
	FIRST,
	MIDDLE,
	LAST,
}
