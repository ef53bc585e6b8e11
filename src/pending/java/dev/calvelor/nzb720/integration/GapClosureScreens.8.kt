package dev.calvelor.nzb720.integration

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import dev.calvelor.nzb720.core.ui.NzbFilterChip

// State accessors and setters for the ArrDiscoveryAddDialog state, plus the ItemChoice chip.
private fun ArrDiscoveryAddDialog_zTSyRaY_lambda82(root: MutableState<String>): String {
    return root.value
}

/**
 * Writing any of these states makes the composables that read it recompose.
 */
private fun ArrDiscoveryAddDialog_zTSyRaY_lambda83(root: MutableState<String>, s: String) {
    root.value = s
}

private fun ArrDiscoveryAddDialog_zTSyRaY_lambda85(quality: MutableState<Long?>): Long? {
    return quality.value
}

/**
 * A null id is stored as given, and no default is put in its place.
 */
private fun ArrDiscoveryAddDialog_zTSyRaY_lambda86(quality: MutableState<Long?>, l: Long?) {
    quality.value = l
}

private fun ArrDiscoveryAddDialog_zTSyRaY_lambda88(language: MutableState<Long?>): Long? {
    return language.value
}

private fun ArrDiscoveryAddDialog_zTSyRaY_lambda89(language: MutableState<Long?>, l: Long?) {
    language.value = l
}

private fun ArrDiscoveryAddDialog_zTSyRaY_lambda91(availability: MutableState<String>): String {
    return availability.value
}

private fun ArrDiscoveryAddDialog_zTSyRaY_lambda92(availability: MutableState<String>, s: String) {
    availability.value = s
}

private fun ArrDiscoveryAddDialog_zTSyRaY_lambda94(tags: MutableState<Set<Long>>): Set<Long> {
    return tags.value
}

/**
 * The whole set is replaced, so toggling one tag means passing a new set built from the current
 * value.
 */
private fun ArrDiscoveryAddDialog_zTSyRaY_lambda95(tags: MutableState<Set<Long>>, set: Set<Long>) {
    tags.value = set
}

private fun ArrDiscoveryAddDialog_zTSyRaY_lambda97(monitored: MutableState<Boolean>): Boolean {
    return monitored.value
}

private fun ArrDiscoveryAddDialog_zTSyRaY_lambda98(monitored: MutableState<Boolean>, z: Boolean) {
    monitored.value = z
}

private fun ArrDiscoveryAddDialog_zTSyRaY_lambda100(searchOnAdd: MutableState<Boolean>): Boolean {
    return searchOnAdd.value
}

private fun ArrDiscoveryAddDialog_zTSyRaY_lambda101(searchOnAdd: MutableState<Boolean>, z: Boolean) {
    searchOnAdd.value = z
}

private fun ArrDiscoveryAddDialog_zTSyRaY_lambda103(saving: MutableState<Boolean>): Boolean {
    return saving.value
}

private fun ArrDiscoveryAddDialog_zTSyRaY_lambda104(saving: MutableState<Boolean>, z: Boolean) {
    saving.value = z
}

private fun ArrDiscoveryAddDialog_zTSyRaY_lambda106(message: MutableState<String>): String {
    return message.value
}

private fun ArrDiscoveryAddDialog_zTSyRaY_lambda107(message: MutableState<String>, s: String) {
    message.value = s
}

// Dismissal is ignored while a save is in progress.
private fun ArrDiscoveryAddDialog_zTSyRaY_lambda109_lambda108(onDismiss: () -> Unit, saving: MutableState<Boolean>) {
    // The saving flag is read when dismissal is requested, not when this lambda is created, so a
    // save that starts after the dialog opens still blocks closing.
    if (!ArrDiscoveryAddDialog_zTSyRaY_lambda103(saving)) {
        onDismiss()
    }
}

@Composable
private fun ItemChoice(label: String, selected: Boolean, onClick: () -> Unit) {
    // Arguments are passed by position, so their order must match NzbFilterChip's parameters.
    // fillMaxWidth stretches each choice to the available width.
    NzbFilterChip(selected, onClick, { Text(label) }, Modifier.fillMaxWidth())
}
