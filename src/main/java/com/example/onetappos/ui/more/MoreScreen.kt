/*
 * Renders the More screen, with a header naming the signed-in user, a list of navigation entries
 * filtered by role and org flags, and a logout button. MoreRoute collects the session and org
 * flags from MoreViewModel as lifecycle-aware state, derives the entries with moreItemsFor and
 * asks for a flag refresh once on entry. MoreScreen holds no state: it draws what it is given and
 * forwards clicks to its callbacks.
 */
package com.example.onetappos.ui.more

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.onetappos.data.model.Session
import com.example.onetappos.ui.nav.MoreItem
import com.example.onetappos.ui.nav.Route
import com.example.onetappos.ui.nav.moreItemsFor

@Composable
fun MoreRoute(
    onNavigate: (Route) -> Unit,
    viewModel: MoreViewModel = viewModel(factory = MoreViewModel.Factory),
) {
    // Collection pauses while the lifecycle is below STARTED, so session changes made in the
    // background only show up on return.
    val session by viewModel.session.collectAsStateWithLifecycle()
    // Org flags are refreshed on entry; the list re-derives whenever they change.
    val orgFlags by viewModel.orgFlags.collectAsStateWithLifecycle()
    // With no session the role is unknown, so the list is empty and the whole entries section is
    // skipped.
    val moreItems = session?.let { moreItemsFor(it.role, orgFlags) }.orEmpty()
    // The Unit key starts this effect once when MoreRoute enters composition, not again on the
    // recompositions its flag or session updates cause.
    LaunchedEffect(Unit) { viewModel.refreshOrgFlags() }
    MoreScreen(
        session = session,
        moreItems = moreItems,
        onNavigate = onNavigate,
        onLogout = viewModel::logout,
    )
}

@Composable
fun MoreScreen(
    session: Session?,
    moreItems: List<MoreItem>,
    onNavigate: (Route) -> Unit,
    onLogout: () -> Unit,
) {
    // Scaffold's inner padding is applied before verticalScroll, so the scrolling content stays
    // inside the insets.
    Scaffold { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState()),
        ) {
            // Header — who is signed in.
            Column(Modifier.fillMaxWidth().padding(24.dp)) {
                Text("More", style = MaterialTheme.typography.headlineSmall)
                // A null session leaves only the title in the header.
                if (session != null) {
                    Text(session.userName, style = MaterialTheme.typography.bodyLarge)
                    Text(session.role.name, style = MaterialTheme.typography.bodyMedium)
                }
            }
            // Role-filtered extras; hidden entirely when the list is empty.
            if (moreItems.isNotEmpty()) {
                HorizontalDivider()
                moreItems.forEach { item ->
                    ListItem(
                        headlineContent = { Text(item.label) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onNavigate(item.route) },
                        leadingContent = { Icon(item.icon, contentDescription = null) },
                    )
                }
                HorizontalDivider()
            }
            // Log out — always present.
            Column(Modifier.fillMaxWidth().padding(24.dp)) {
                Spacer(Modifier.height(8.dp))
                Button(onClick = onLogout) { Text("Log out") }
            }
        }
    }
}
