package tv.lorvizo.screens.ui

import androidx.compose.runtime.Composable

// Shows a title with an optional detail and value and passes the choices on to SettingRow.
@Composable
fun ChoiceRow(
    title: String,
    detail: String? = null,
    value: String?,
    choices: List<String>,
    onChoose: (Int) -> Unit
) {
    // An omitted detail reaches SettingRow as null; choices pass unfiltered.
    return SettingRow(title, detail, value, choices, onChoose)
}
