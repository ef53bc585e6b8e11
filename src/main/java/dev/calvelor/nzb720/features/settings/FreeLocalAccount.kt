package dev.calvelor.nzb720.features.settings

/** Built-in account for the free local mode; no nzb720 account is created. */
data object FreeLocalAccount {
    /**
     * Shown as the account name when the free local mode is active.
     */
    const val label: String = "Free local controller"
    const val detail: String =
        "No nzb720 account is created. Service data stays on this device and your configured hosts."
}
