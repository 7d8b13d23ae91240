package com.example.mydaba.ui.theme

import androidx.compose.ui.graphics.Color

// 记账应用主题色彩系统

// ===== 核心色彩方案 =====

/**
 * 主品牌色彩
 */
val Primary = Color(0xFF007AFF)             // 主题蓝
val PrimaryDark = Color(0xFF0056B3)         // 深主题蓝

val Secondary = Color(0xFF34C759)           // 成功绿 - 收入、盈利、积极操作
val SecondaryDark = Color(0xFF28A745)       // 深成功绿

val Accent = Color(0xFFFF9500)              // 橙色强调色 - 突出操作、高亮内容
val AccentDark = Color(0xFFE68A00)          // 深橙色

val Background = Color(0xFFF2F2F7)          // 背景色
val Surface = Color(0xFFFFFFFF)             // 卡片/表面基础色
val SurfaceVariant = Color(0xFFF9F9F9)      // 表面变体色 - 用于区分层级
val SurfaceTertiary = Color(0xFFF0F0F5)     // 第三层表面色 - 更深层级的表面

/**
 * 文字色彩系统
 */
val TextPrimary = Color(0xFF1C1C1E)         // 主要文字色 - 标题、重要内容
val TextSecondary = Color(0xFF424245)       // 次要文字色 - 副标题、说明文字
val TextTertiary = Color(0xFF8E8E93)        // 第三级文字色 - 标注、提示
val TextQuaternary = Color(0xFFC7C7CC)      // 第四级文字色 - 占位符、禁用状态

/**
 * 功能色彩 - 收入、支出、利润、状态
 */
/**
 * Income has the same value as Secondary and Success but is a separate constant. Changing one
 * leaves the others as they are.
 */
val Income = Color(0xFF34C759)              // 收入色
val IncomeLight = Color(0xFFE8F5E8)         // 收入浅色背景
val Expense = Color(0xFFFF3B30)             // 支出色
val ExpenseLight = Color(0xFFFFF0F0)        // 支出浅色背景
/**
 * Profit and Info repeat Primary's value and must be kept in step by hand.
 */
val Profit = Color(0xFF007AFF)              // 利润色 - 与主品牌色保持一致
val ProfitLight = Color(0xFFE3F2FD)         // 利润浅色背景

/**
 * 状态色彩
 */
val Success = Color(0xFF34C759)             // 成功色
val Warning = Color(0xFFFF9500)             // 警告色
val Error = Color(0xFFDC2626)               // 错误色
val Info = Color(0xFF007AFF)                // 信息色

/**
 * 阴影色彩
 */
val Shadow = Color(0x0D000000)              // 阴影色 - 半透明黑色

/**
 * 边框和分割线色彩
 */
val Border = Color(0xFFE5E5EA)              // 边框色 - 淡雅灰色
/**
 * BorderLight has the same value as SurfaceTertiary.
 */
val BorderLight = Color(0xFFF0F0F5)         // 浅边框色 - 更淡的分割线
val Divider = Color(0xFFE5E5EA)             // 分割线色 - 与边框色保持一致

/**
 * 特殊色彩
 */
val Disabled = Color(0xFFC7C7CC)            // 禁用状态色
/**
 * The alpha byte 0x10 is about 6% opacity over Primary's RGB. Pressed uses 0x20, about 12.5%, so
 * pressed reads stronger than hover.
 */
val Hover = Color(0x10007AFF)               // 悬停状态色 - 主色的淡化版本
val Pressed = Color(0x20007AFF)             // 按下状态色 - 主色的半透明版本
