/*
 * Shows one trip as a scrollable list with back and export actions, and hosts the dialogs that add
 * or edit its incomes, expenses and stopovers. Screen state is remembered MutableState created in
 * TripDetailScreen; most holders are handed as holders, not values, to the load and save helpers
 * and to the list content builder. The trip holder starts null, which keeps a spinner in place of
 * the list and export disabled until it is filled. For each kind of entry a visibility flag and a
 * current-item holder form a pair: a null item makes its dialog an add form, a non-null one an
 * edit form.
 */
package com.example.mydaba.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.example.mydaba.data.entity.Expense
import com.example.mydaba.data.entity.Income
import com.example.mydaba.data.entity.Stopover
import com.example.mydaba.data.entity.TripWithDetails
import com.example.mydaba.ui.components.ExportDialog
import com.example.mydaba.ui.theme.Profit
import com.example.mydaba.ui.theme.background
import com.example.mydaba.ui.theme.error
import com.example.mydaba.ui.theme.primary
import com.example.mydaba.ui.theme.surface
import com.example.mydaba.ui.theme.textPrimary
import com.example.mydaba.ui.theme.textSecondary
import com.example.mydaba.viewmodel.ExpenseViewModel
import com.example.mydaba.viewmodel.IncomeViewModel
import com.example.mydaba.viewmodel.StopoverViewModel
import com.example.mydaba.viewmodel.TripViewModel
import kotlinx.coroutines.launch
import java.util.Calendar
import com.example.mydaba.ui.theme.Expense as ExpenseColor
import com.example.mydaba.ui.theme.Income as IncomeColor

/**
 * One trip: its summary and totals, then its incomes, stopovers and expenses, each added, edited
 * and deleted through a dialog. Every write is followed by a reload of the whole trip.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TripDetailScreen(
    navController: NavController,
    tripId: String,
    tripViewModel: TripViewModel = viewModel(),
    incomeViewModel: IncomeViewModel = viewModel(),
    expenseViewModel: ExpenseViewModel = viewModel(),
    stopoverViewModel: StopoverViewModel = viewModel()
) {
    // Read during composition because the export success callback, which shows the toast, runs
    // outside composition where LocalContext cannot be read.
    val context = LocalContext.current
    // The whole trip with its entries; null means not loaded yet. The holder itself goes to the
    // load and save helpers below, and every part of the screen that reads its value recomposes
    // when it is replaced.
    val tripWithDetails = remember { mutableStateOf<TripWithDetails?>(null) }
    val showIncomeDialog = remember { mutableStateOf(false) }
    // Edit target for the income dialog: null opens it as an add form, otherwise as an edit form
    // prefilled from this income. The expense and stopover pairs below follow the same rule.
    val currentIncome = remember { mutableStateOf<Income?>(null) }
    val showExpenseDialog = remember { mutableStateOf(false) }
    val currentExpense = remember { mutableStateOf<Expense?>(null) }
    val showStopoverDialog = remember { mutableStateOf(false) }
    val currentStopover = remember { mutableStateOf<Stopover?>(null) }
    val showExportDialog = remember { mutableStateOf(false) }
    // Bound to this composition, so save coroutines launched from the dialogs are cancelled if the
    // screen leaves composition before they finish.
    val scope = rememberCoroutineScope()

    // Keyed on tripId: the load runs when the screen enters composition, and runs again,
    // cancelling the previous run, only if a different tripId is passed.
    LaunchedEffect(tripId) {
        loadTripAndSetId(tripViewModel, tripId, stopoverViewModel, tripWithDetails)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("行程详情") },
                navigationIcon = { TripDetailBackButton(navController) },
                actions = {
                    IconButton(onClick = { showExportDialog.value = true }, enabled = tripWithDetails.value != null) {
                        // The action stays disabled until the trip has loaded, because the export
                        // dialog is only shown with loaded details.
                        Icon(Icons.Default.FileDownload, contentDescription = "导出")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = surface,
                    titleContentColor = textPrimary,
                    navigationIconContentColor = textPrimary,
                    actionIconContentColor = primary
                )
            )
        }
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(background)
                .padding(paddingValues)
        ) {
            // Reading the value here subscribes this content to the holder, so a replaced trip
            // rebuilds the list with fresh totals and rows.
            val details = tripWithDetails.value
            if (details == null) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = primary)
            } else {
                // Built outside the LazyColumn as a function over its LazyListScope and applied
                // after the summary item; it receives the entry holders, the view models, the
                // scope and tripId.
                val content = TripDetailLazyListContent(
                    details, currentIncome, showIncomeDialog, scope, incomeViewModel, tripViewModel, tripId,
                    tripWithDetails, currentStopover, showStopoverDialog, stopoverViewModel, currentExpense,
                    showExpenseDialog, expenseViewModel
                )
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The summary item comes first and ends with the income heading and count, so
                    // whatever content adds follows it directly.
                    item { TripSummaryCard(details) }
                    content(this)
                }
            }
        }
    }

    if (showIncomeDialog.value) {
        val income = currentIncome.value
        // MoneyDialog remembers its fields without keys, so they are filled from these values only
        // when the dialog enters composition; closing it removes it, so the next opening reads the
        // current item again.
        MoneyDialog(
            title = if (income == null) "添加收入" else "编辑收入",
            amount = income?.amount,
            category = income?.category ?: "",
            date = income?.date ?: System.currentTimeMillis(),
            notes = income?.notes ?: "",
            onDismiss = { showIncomeDialog.value = false }
        ) { amount, category, date, notes ->
            val model = (income ?: Income(tripId = tripId))
                .copy(amount = amount, category = category, date = date, notes = notes)
            // The model starts from the edited income, keeping whatever fields the dialog does not
            // show, or from a new Income for this trip. The confirm callback does not close the
            // dialog itself; the visibility flag and edit target travel to saveTripIncome with the
            // model.
            scope.launch {
                saveTripIncome(tripViewModel, tripId, incomeViewModel, model, currentIncome, showIncomeDialog, tripWithDetails)
            }
        }
    }

    if (showExpenseDialog.value) {
        val expense = currentExpense.value
        MoneyDialog(
            title = if (expense == null) "添加支出" else "编辑支出",
            amount = expense?.amount,
            category = expense?.category ?: "",
            date = expense?.date ?: System.currentTimeMillis(),
            notes = expense?.notes ?: "",
            onDismiss = { showExpenseDialog.value = false }
        ) { amount, category, date, notes ->
            val model = (expense ?: Expense(tripId = tripId))
                .copy(amount = amount, category = category, date = date, notes = notes)
            // Expense counterpart of the income save, with its flag and edit target passed the
            // same way.
            scope.launch {
                saveTripExpense(tripViewModel, tripId, expenseViewModel, model, currentExpense, showExpenseDialog, tripWithDetails)
            }
        }
    }

    if (showStopoverDialog.value) {
        // nextSequence is one past the current stopover count, e.g. 3 stopovers give 4, or 1 while
        // the trip is not loaded. It is the default for a new stopover and the fallback when the
        // sequence field does not parse.
        StopoverDialog(
            stopover = currentStopover.value,
            nextSequence = (tripWithDetails.value?.stopovers?.size ?: 0) + 1,
            onDismiss = { showStopoverDialog.value = false }
        ) { location, time, sequence, notes ->
            val model = (currentStopover.value ?: Stopover(tripId = tripId))
                .copy(location = location, stopTime = time, sequence = sequence, notes = notes)
            // Unlike the income and expense dialogs, the base stopover is read from
            // currentStopover when Save is tapped, not captured during composition.
            scope.launch {
                saveStopoverAndReload(tripViewModel, tripId, stopoverViewModel, model, currentStopover, showStopoverDialog, tripWithDetails)
            }
        }
    }

    val exportDetails = tripWithDetails.value
    // The local copy allows a smart cast, which the holder's value property cannot get; both the
    // flag and loaded details are required.
    if (showExportDialog.value && exportDetails != null) {
        // Exports only this trip, passed both as a one-element list and as the details. A
        // successful export shows a short toast with the returned path and closes the dialog;
        // dismissing just closes it.
        ExportDialog(
            tripsWithDetails = listOf(exportDetails),
            details = exportDetails,
            onDismiss = { showExportDialog.value = false },
            onExportSuccess = { path ->
                Toast.makeText(context, "导出成功: $path", Toast.LENGTH_SHORT).show()
                showExportDialog.value = false
            }
        )
    }
}

/** The trip's route, dates, passengers and notes, with its income, expense and profit totals. */
@Composable
private fun TripSummaryCard(details: TripWithDetails) {
    val trip = details.trip
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                "${trip.departure} → ${trip.destination}",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = textPrimary
            )
            // Start date, then " - " and the end date only when endTime is set, then the passenger
            // count; a trip without an end shows just the start date and passengers.
            Text(
                tripDate(trip.startTime) + (trip.endTime?.let { " - " + tripDate(it) } ?: "") +
                    "  乘客 ${trip.passengers} 人",
                style = MaterialTheme.typography.bodyMedium,
                color = textSecondary
            )
            // The notes line is left out when notes are empty or only whitespace, rather than
            // drawn as an empty line.
            if (trip.notes.isNotBlank()) {
                Text(trip.notes, style = MaterialTheme.typography.bodySmall, color = textSecondary)
            }
            Spacer(Modifier.height(12.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                TotalColumn("总收入", details.totalIncome, IncomeColor)
                TotalColumn("总支出", details.totalExpense, ExpenseColor)
                TotalColumn("净利润", details.netProfit, Profit)
            }
        }
    }
    // Emitted after the Card, so the spacer and the income heading with its entry count belong to
    // the summary item rather than to the card.
    Spacer(Modifier.height(12.dp))
    Text("收入明细 (${details.incomes.size})", style = MaterialTheme.typography.titleMedium, color = textPrimary)
}

/**
 * A label above an amount formatted by money, e.g. 3.5 shows as ¥3.50, drawn in the given color.
 */
@Composable
private fun TotalColumn(label: String, amount: Double, color: androidx.compose.ui.graphics.Color) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, style = MaterialTheme.typography.bodySmall, color = textSecondary)
        Text(money(amount), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = color)
    }
}

/** A tappable row (tap edits) with a title, a subtitle, an optional amount and a delete icon. */
@Composable
private fun CompactRow(
    title: String,
    subtitle: String,
    amount: String?,
    amountColor: androidx.compose.ui.graphics.Color,
    deleteLabel: String,
    onEdit: () -> Unit,
    onDelete: () -> Unit
) {
    // The whole card edits on tap; the delete IconButton handles its own click, so tapping it
    // deletes without also editing.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onEdit),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = surface)
    ) {
        Row(modifier = Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the texts all width left after the amount and delete icon, which
            // keep their natural size at the end.
            Column(modifier = Modifier.weight(1f).padding(vertical = 8.dp)) {
                Text(title, style = MaterialTheme.typography.bodyLarge, color = textPrimary)
                Text(subtitle, style = MaterialTheme.typography.bodySmall, color = textSecondary)
            }
            if (amount != null) {
                Text(amount, fontWeight = FontWeight.Bold, color = amountColor)
            }
            IconButton(onClick = onDelete) {
                Icon(Icons.Default.Delete, contentDescription = deleteLabel, tint = error)
            }
        }
    }
}

@Composable
internal fun IncomeItemCompact(income: Income, onEdit: () -> Unit, onDelete: () -> Unit) {
    // A blank category falls back to the generic label. The subtitle is the date, a space and the
    // notes, so empty notes leave a trailing space. An amount of 12.5 shows as +¥12.50.
    CompactRow(
        income.category.ifBlank { "收入" }, tripDate(income.date) + " " + income.notes,
        "+" + money(income.amount), IncomeColor, "删除收入", onEdit, onDelete
    )
}

@Composable
internal fun ExpenseItemCompact(expense: Expense, onEdit: () -> Unit, onDelete: () -> Unit) {
    // Same layout as the income row with a minus sign, e.g. 8.0 shows as -¥8.00.
    CompactRow(
        expense.category.ifBlank { "支出" }, tripDate(expense.date) + " " + expense.notes,
        "-" + money(expense.amount), ExpenseColor, "删除支出", onEdit, onDelete
    )
}

@Composable
internal fun StopoverItemCompact(stopover: Stopover, onEdit: () -> Unit, onDelete: () -> Unit) {
    // The title joins sequence and location, e.g. sequence 2 at A gives "2. A"; stopover rows pass
    // no amount.
    CompactRow(
        "${stopover.sequence}. ${stopover.location}", tripDate(stopover.stopTime) + " " + stopover.notes,
        null, textPrimary, "删除地点", onEdit, onDelete
    )
}

@Composable
internal fun AddIncomeButton(onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = IncomeColor),
        elevation = ButtonDefaults.buttonElevation(defaultElevation = 2.dp)
    ) {
        Icon(Icons.Default.Add, contentDescription = null)
        Text("添加收入")
    }
}

/** Amount, category, date and notes of an income or expense; an amount that is not a number is not saved. */
@Composable
private fun MoneyDialog(
    title: String,
    amount: Double?,
    category: String,
    date: Long,
    notes: String,
    onDismiss: () -> Unit,
    onConfirm: (Double, String, Long, String) -> Unit
) {
    // Remembered without keys: the fields take the parameter values once, when the dialog enters
    // composition. An existing amount shows through Double.toString, e.g. 12.0 as "12.0"; a new
    // entry starts empty.
    val amountText = remember { mutableStateOf(amount?.toString() ?: "") }
    val categoryText = remember { mutableStateOf(category) }
    val dateValue = remember { mutableStateOf(date) }
    val notesText = remember { mutableStateOf(notes) }
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.padding(horizontal = 24.dp),
        properties = formDialogProperties,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    amountText.value, { amountText.value = it }, label = { Text("金额") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                )
                OutlinedTextField(categoryText.value, { categoryText.value = it }, label = { Text("类别") }, singleLine = true)
                DateField(dateValue.value) { dateValue.value = it }
                OutlinedTextField(notesText.value, { notesText.value = it }, label = { Text("备注") })
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val value = amountText.value.toDoubleOrNull() ?: return@TextButton
                onConfirm(value, categoryText.value, dateValue.value, notesText.value)
            }) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}

/** Location, time, sequence and notes of a stopover; a blank location is not saved. */
@Composable
private fun StopoverDialog(
    stopover: Stopover?,
    nextSequence: Int,
    onDismiss: () -> Unit,
    onConfirm: (String, Long, Int, String) -> Unit
) {
    val location = remember { mutableStateOf(stopover?.location ?: "") }
    val time = remember { mutableStateOf(stopover?.stopTime ?: System.currentTimeMillis()) }
    // Held as text so the field can be edited freely; an existing stopover shows its own sequence,
    // a new one nextSequence.
    val sequence = remember { mutableStateOf((stopover?.sequence ?: nextSequence).toString()) }
    val notes = remember { mutableStateOf(stopover?.notes ?: "") }
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.padding(horizontal = 24.dp),
        properties = formDialogProperties,
        title = { Text(if (stopover == null) "添加地点" else "编辑地点") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Save does nothing while the location is empty or only whitespace.
                OutlinedTextField(location.value, { location.value = it }, label = { Text("地点") }, singleLine = true)
                DateField(time.value) { time.value = it }
                // On Save, text that is not an Int, such as an empty field or 2.5, becomes
                // nextSequence; any integer, zero or negative included, is passed as typed.
                OutlinedTextField(
                    sequence.value, { sequence.value = it }, label = { Text("顺序") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
                OutlinedTextField(notes.value, { notes.value = it }, label = { Text("备注") })
            }
        },
        confirmButton = {
            TextButton(onClick = {
                if (location.value.isBlank()) return@TextButton
                onConfirm(location.value, time.value, sequence.value.toIntOrNull() ?: nextSequence, notes.value)
            }) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}

/** Shows the date of [millis]; tapping opens a date picker whose day replaces it, keeping the time of day. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DateField(millis: Long, onChange: (Long) -> Unit) {
    val showPicker = remember { mutableStateOf(false) }
    Text(
        "日期: ${tripDate(millis)}",
        modifier = Modifier
            .fillMaxWidth()
            .clickable { showPicker.value = true }
            .padding(vertical = 8.dp),
        color = textPrimary
    )
    if (showPicker.value) {
        // The stored millis split in the device's zone; the picked day is later written into this
        // same Calendar, so its hour, minute and second survive, e.g. a value at 21:30 moved to
        // another day stays at 21:30.
        val local = Calendar.getInstance().apply { timeInMillis = millis }
        // The picker expects and reports midnight UTC of a day. Passing the local day through
        // utcMillis keeps it from highlighting the neighbouring day in zones away from UTC.
        val state = rememberDatePickerState(
            utcMillis(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH))
        )
        // Confirming with no selected date only closes the picker; otherwise pickDate reads the
        // day back in UTC and set changes only year, month and day of the local Calendar.
        DatePickerDialog(
            onDismissRequest = { showPicker.value = false },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let { picked ->
                        pickDate(picked) { y, m, d -> onChange(local.apply { set(y, m, d) }.timeInMillis) }
                    }
                    showPicker.value = false
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { showPicker.value = false }) { Text("取消") } }
        ) { DatePicker(state = state) }
    }
}
