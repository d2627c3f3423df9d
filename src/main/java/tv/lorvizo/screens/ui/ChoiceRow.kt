package tv.lorvizo.screens.ui

import androidx.compose.runtime.Composable

// Shows a title with an optional description and the current choice and passes the choices on to SettingRow.
@Composable
fun ChoiceRow(
    title: String,
    desc: String? = null,
    current: String?,
    choices: List<String>,
    onChange: (Int) -> Unit
) {
    // An omitted description reaches SettingRow as null; choices pass unfiltered.
    return SettingRow(title, desc, current, choices, onChange)
}
