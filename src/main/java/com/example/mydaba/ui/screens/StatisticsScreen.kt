/*
 * Shows total income, total expense and net profit in three cards on one screen. The three totals
 * are remembered Double states that start at 0.0. One LaunchedEffect launches two child
 * coroutines, collectIncomeTotals and collectExpenseTotals, and each one is handed all three
 * states. StatisticCard formats each amount with money and colors it with the theme's Income,
 * Expense or Profit color.
 */
package com.example.mydaba.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.example.mydaba.ui.theme.Expense
import com.example.mydaba.ui.theme.Income
import com.example.mydaba.ui.theme.Profit
import com.example.mydaba.ui.theme.background
import com.example.mydaba.ui.theme.surface
import com.example.mydaba.ui.theme.textPrimary
import com.example.mydaba.ui.theme.textSecondary
import com.example.mydaba.viewmodel.ExpenseViewModel
import com.example.mydaba.viewmodel.IncomeViewModel
import kotlinx.coroutines.launch

/**
 * Total income, total expense and net profit over all trips, kept current by the income and
 * expense flows while the screen is shown.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StatisticsScreen(
    navController: NavController,
    incomeViewModel: IncomeViewModel = viewModel(),
    expenseViewModel: ExpenseViewModel = viewModel()
) {
    // Until values arrive, each card shows money(0.0).
    val totalIncome = remember { mutableStateOf(0.0) }
    val totalExpense = remember { mutableStateOf(0.0) }
    val netProfit = remember { mutableStateOf(0.0) }

    // Keyed on Unit, so it starts once when the screen enters composition and both children are
    // cancelled when it leaves. The two launch calls run side by side, so one collector that
    // suspends for a long time does not hold back the other.
    LaunchedEffect(Unit) {
        // The argument order differs between the two calls: each collector gets its own total
        // first, then the other total, then netProfit.
        launch { collectIncomeTotals(incomeViewModel, totalIncome, totalExpense, netProfit) }
        launch { collectExpenseTotals(expenseViewModel, totalExpense, totalIncome, netProfit) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("统计") },
                navigationIcon = { BackNavigationIcon(navController) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = surface,
                    titleContentColor = textPrimary,
                    navigationIconContentColor = textPrimary
                )
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(background)
                .padding(paddingValues)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Each .value is read here, so a change to any total recomposes the cards with the new
            // amount.
            StatisticCard("总收入", totalIncome.value, Income)
            StatisticCard("总支出", totalExpense.value, Expense)
            StatisticCard("净利润", netProfit.value, Profit)
        }
    }
}

@Composable
private fun StatisticCard(label: String, amount: Double, color: Color) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(label, style = MaterialTheme.typography.bodyMedium, color = textSecondary)
            Text(money(amount), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = color)
        }
    }
}
