/*
 * Lists every trip emitted by getAllTripsWithDetails with its totals, and hosts the dialog that
 * creates or edits a trip. The list is a flow collected as Compose state, so rows follow each
 * emission; the add button, row lambdas and save helper share the dialog flag, edit target and
 * loading flag remembered in TripListScreen. A null edit target opens TripDialog as an add form.
 * Dates are held as year, zero-based month and day, carried to and from the material3 date picker
 * as midnight UTC by utcMillis and pickDate, and shown in the device's zone by tripDate.
 */
package com.example.mydaba.ui.screens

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
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.example.mydaba.data.entity.Trip
import com.example.mydaba.data.entity.TripWithDetails
import com.example.mydaba.ui.theme.Expense
import com.example.mydaba.ui.theme.Income
import com.example.mydaba.ui.theme.Profit
import com.example.mydaba.ui.theme.background
import com.example.mydaba.ui.theme.error
import com.example.mydaba.ui.theme.primary
import com.example.mydaba.ui.theme.surface
import com.example.mydaba.ui.theme.textPrimary
import com.example.mydaba.ui.theme.textSecondary
import com.example.mydaba.viewmodel.TripViewModel
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * All trips of the current user with their totals. The top bar adds a trip, a row opens its
 * details, and each row can be edited or deleted.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TripListScreen(
    navController: NavController,
    tripViewModel: TripViewModel = viewModel()
) {
    // remember keeps one flow for the screen's lifetime; calling getAllTripsWithDetails in each
    // recomposition would restart collection. Until the first emission the value is the empty
    // list, so the empty-state text shows briefly.
    val tripsWithDetails = remember { tripViewModel.getAllTripsWithDetails() }.collectAsState(initial = emptyList())
    val showDialog = remember { mutableStateOf(false) }
    // Trip being edited; null makes the dialog an add form.
    val currentTrip = remember { mutableStateOf<Trip?>(null) }
    // While set, the spinner is drawn over the list, not instead of it.
    val isLoading = remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("行程列表") },
                navigationIcon = { BackNavigationIcon(navController) },
                actions = {
                    IconButton(onClick = TripListScreenAddLambda(currentTrip, showDialog)) {
                        Icon(Icons.Default.Add, contentDescription = "添加行程")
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
            // An empty list, including the moment before the first emission, shows a hint in place
            // of the list.
            if (tripsWithDetails.value.isEmpty()) {
                Text(
                    "暂无行程，点击右上角添加",
                    modifier = Modifier.align(Alignment.Center),
                    color = textSecondary
                )
            } else {
                // Rows come from TripListScreenContentLambda, which receives the list state, the
                // navigation controller, the scope, the view model and the dialog and loading
                // holders.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    content = TripListScreenContentLambda(tripsWithDetails, navController, currentTrip,
                        showDialog, coroutineScope, tripViewModel, isLoading)
                )
            }
            // Placed after the list in the Box, so it draws on top of the rows.
            if (isLoading.value) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = primary)
            }
        }
    }

    if (showDialog.value) {
        // TripDialog's fields are remembered without keys, so currentTrip must already hold the
        // edit target when showDialog turns true. onConfirm does not close the dialog; saveTrip
        // receives showDialog and the edit target along with the trip.
        TripDialog(
            trip = currentTrip.value,
            onDismiss = { showDialog.value = false },
            onConfirm = { trip ->
                coroutineScope.launch { saveTrip(tripViewModel, trip, isLoading, currentTrip, showDialog) }
            }
        )
    }
}

/**
 * One trip row: route, dates and totals. Deleting asks for confirmation first.
 */
@Composable
internal fun TripItemWithDetails(
    tripWithDetails: TripWithDetails,
    onClick: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit
) {
    // Per-row confirm flag; it lives in the row's composition, so it resets if the row scrolls off
    // and is disposed.
    val showDeleteDialog = remember { mutableStateOf(false) }
    val trip = tripWithDetails.trip

    // The card opens the trip; the edit and delete icons handle their own clicks, so tapping them
    // does not also open it.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets a long route take only the space left after the two icons.
                Text(
                    "${trip.departure} → ${trip.destination}",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = textPrimary
                )
                IconButton(onClick = onEdit) {
                    Icon(Icons.Default.Edit, contentDescription = "编辑", tint = primary)
                }
                IconButton(onClick = TripItemShowDeleteLambda(showDeleteDialog)) {
                    Icon(Icons.Default.Delete, contentDescription = "删除", tint = error)
                }
            }
            // The end date is appended only when endTime is set.
            Text(
                tripDate(trip.startTime) + (trip.endTime?.let { " - " + tripDate(it) } ?: ""),
                style = MaterialTheme.typography.bodySmall,
                color = textSecondary
            )
            Spacer(Modifier.height(8.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("收入 ${money(tripWithDetails.totalIncome)}", color = Income)
                Text("支出 ${money(tripWithDetails.totalExpense)}", color = Expense)
                Text("利润 ${money(tripWithDetails.netProfit)}", color = Profit)
            }
        }
    }

    // onDelete is reached only through the confirm button; dismissing or cancelling just clears
    // the flag.
    if (showDeleteDialog.value) {
        AlertDialog(
            onDismissRequest = TripItemDismissDeleteLambda(showDeleteDialog),
            title = { Text("删除行程") },
            text = { Text("确定要删除这个行程吗？相关的收入、支出和途径地点也会被删除。") },
            confirmButton = {
                TextButton(onClick = TripItemConfirmDeleteLambda(onDelete, showDeleteDialog)) {
                    Text("删除", color = error)
                }
            },
            dismissButton = {
                TextButton(onClick = TripItemDismissDeleteLambda(showDeleteDialog)) { Text("取消") }
            }
        )
    }
}

/**
 * Adds a trip (trip null) or edits the given one. Months are held zero-based, as Calendar
 * expects; the date pickers work in UTC milliseconds.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TripDialog(
    trip: Trip?,
    onDismiss: () -> Unit,
    onConfirm: (Trip) -> Unit
) {
    // Both Calendars use the device's zone and are remembered once per dialog. A new trip starts
    // on the current day, and end starts on the current day when the trip has no endTime, so
    // ticking the end checkbox later offers today.
    val start = remember { Calendar.getInstance().apply { trip?.let { timeInMillis = it.startTime } } }
    val end = remember { Calendar.getInstance().apply { trip?.endTime?.let { timeInMillis = it } } }
    val departure = remember { mutableStateOf(trip?.departure ?: "") }
    val destination = remember { mutableStateOf(trip?.destination ?: "") }
    // Calendar.MONTH is zero-based, so a January start is held as 0.
    val selectedYear = remember { mutableStateOf(start.get(Calendar.YEAR)) }
    val selectedMonth = remember { mutableStateOf(start.get(Calendar.MONTH)) }
    val selectedDay = remember { mutableStateOf(start.get(Calendar.DAY_OF_MONTH)) }
    // Unticking the box only hides the end fields; endYear, endMonth and endDay keep their values,
    // so ticking it again shows the same date.
    val hasEndTime = remember { mutableStateOf(trip?.endTime != null) }
    val endYear = remember { mutableStateOf(end.get(Calendar.YEAR)) }
    val endMonth = remember { mutableStateOf(end.get(Calendar.MONTH)) }
    val endDay = remember { mutableStateOf(end.get(Calendar.DAY_OF_MONTH)) }
    // Held as text; a new trip starts with an empty field.
    val passengers = remember { mutableStateOf(trip?.passengers?.toString() ?: "") }
    val notes = remember { mutableStateOf(trip?.notes ?: "") }
    // Separate flags so the start and end pickers open independently.
    val showDatePicker = remember { mutableStateOf(false) }
    val showEndDatePicker = remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.padding(horizontal = 24.dp),
        properties = formDialogProperties,
        title = { Text(if (trip == null) "添加行程" else "编辑行程") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(departure.value, SetDeparture(departure), label = { Text("出发地") }, singleLine = true)
                OutlinedTextField(destination.value, SetDestination(destination), label = { Text("目的地") }, singleLine = true)
                // The whole row, not just its text, opens the start date picker.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = ShowStartDatePicker(showDatePicker))
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    with(StartDateText(selectedYear, selectedMonth, selectedDay)) { invoke() }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = hasEndTime.value, onCheckedChange = SetHasEndTime(hasEndTime))
                    Text("设置到达日期", color = textPrimary)
                }
                if (hasEndTime.value) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = ShowEndDatePicker(showEndDatePicker))
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        with(EndDateText(endYear, endMonth, endDay)) { invoke() }
                    }
                }
                // The number keyboard is only a hint; whatever text is typed reaches
                // TripDialogConfirm together with the other holders.
                OutlinedTextField(
                    passengers.value, SetPassengers(passengers), label = { Text("乘客数") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
                OutlinedTextField(notes.value, SetNotes(notes), label = { Text("备注") })
            }
        },
        confirmButton = {
            TextButton(
                onClick = TripDialogConfirm(trip, onConfirm, departure, destination, selectedYear, selectedMonth,
                    selectedDay, hasEndTime, endYear, endMonth, endDay, passengers, notes)
            ) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )

    if (showDatePicker.value) {
        // The initial selection is midnight UTC of the held day, the form the picker expects, so
        // it highlights that day whatever the device's zone. The state is remembered only while
        // the picker is shown, so each opening starts from the current values.
        val state = rememberDatePickerState(utcMillis(selectedYear.value, selectedMonth.value, selectedDay.value))
        val onPicked = SetStartDateFromPicker(selectedYear, selectedMonth, selectedDay)
        // Confirming with no selected date just closes the picker; otherwise pickDate splits the
        // UTC value into year, month and day for onPicked before the picker closes.
        DatePickerDialog(
            onDismissRequest = DismissStartDatePicker(showDatePicker),
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let { pickDate(it, onPicked) }
                    CloseStartDatePickerAfterPick(showDatePicker)()
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = DismissStartDatePicker(showDatePicker)) { Text("取消") } }
        ) { DatePicker(state = state) }
    }

    if (showEndDatePicker.value) {
        // Mirrors the start picker over the end date holders.
        val state = rememberDatePickerState(utcMillis(endYear.value, endMonth.value, endDay.value))
        val onPicked = SetEndDateFromPicker(endYear, endMonth, endDay)
        DatePickerDialog(
            onDismissRequest = DismissEndDatePicker(showEndDatePicker),
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let { pickDate(it, onPicked) }
                    CloseEndDatePickerAfterPick(showEndDatePicker)()
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = DismissEndDatePicker(showEndDatePicker)) { Text("取消") } }
        ) { DatePicker(state = state) }
    }
}

/**
 * For dialogs that hold text fields: a window as wide as the screen, the dialog keeping a margin of
 * its own. A default-width dialog window holding a text field never settles its layout under
 * Robolectric, so the app's tests could not drive it.
 */
internal val formDialogProperties = DialogProperties(usePlatformDefaultWidth = false)

/** Midnight UTC of the given day (month zero-based), the form the material3 date picker uses. */
internal fun utcMillis(year: Int, month: Int, day: Int): Long =
    Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
        // clear resets every field, time of day and milliseconds included, so the result is
        // exactly midnight UTC; without it the current time from getInstance would remain.
        // Calendar is lenient here, so month 12 rolls over into the next year.
        clear()
        set(year, month, day)
    }.timeInMillis

/** Splits the picker's UTC milliseconds into year, zero-based month and day. */
internal fun pickDate(utcMillis: Long, onPicked: (Int, Int, Int) -> Unit) {
    // The value must be read in UTC: in a zone west of UTC, midnight UTC falls on the previous
    // local day, so reading it locally would yield the day before.
    val c = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = utcMillis }
    onPicked(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
}

/**
 * A new SimpleDateFormat per call, in the default locale and the device's time zone, so the day
 * shown is the local day of millis.
 */
internal fun tripDate(millis: Long): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(millis))

/**
 * Locale.US fixes a dot as the decimal mark whatever the device locale; amounts are rounded to two
 * places, e.g. 3.5 gives ¥3.50 and a loss of -2 gives ¥-2.00.
 */
internal fun money(amount: Double): String = "¥" + String.format(Locale.US, "%.2f", amount)
