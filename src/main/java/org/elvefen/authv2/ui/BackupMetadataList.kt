/*
 * Stacks backup metadata pairs in a padded, start-aligned Column, passing each pair's first and
 * second to BackupMetadataRow in that order.
 */
package org.elvefen.authv2.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class BackupMetadataList(
  private val metadata: List<Pair<String, String>>
) {
  @Composable
  operator fun invoke() {
    Column(
      modifier = Modifier.padding(horizontal = 18.dp, vertical = 3.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {
      // With three pairs lastIndex is 2, so indices 0 and 1 pass true and index 2 passes false; an
      // empty list draws no rows.
      metadata.forEachIndexed { index, row ->
        // Every row except the last one shows a divider
        BackupMetadataRow(
          row.first,
          row.second,
          index < metadata.lastIndex
        )
      }
    }
  }
}
