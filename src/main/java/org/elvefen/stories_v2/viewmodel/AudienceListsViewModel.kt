/*
 * Keeps one immutable AudienceListsUiState in a StateFlow and switches it between a lists step and
 * an inline editor step, changing it only through copy-based updates. Loading lists, opening an
 * editor, paging contacts and saving each launch a coroutine in viewModelScope that calls a use
 * case and folds the result back into that state. Results that arrive later are applied only if an
 * editor is still open, and member loads only if it still targets the same list. Failed mutations
 * and failed member loads are reported as one-shot Unit events on errors, and successful editor
 * saves on saved. Opening any editor resets and reloads the first contacts page, which
 * loadMoreContacts then extends by cursor.
 */
package org.elvefen.stories_v2.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.elvefen.domain.audience.model.AudiencePerson
import org.elvefen.domain.audience.model.AudienceSource
import org.elvefen.domain.audience.usecase.LoadAudienceUseCase
import org.elvefen.domain.stories.model.AudienceList
import org.elvefen.domain.stories.model.AudienceListKind
import org.elvefen.domain.stories.usecase.CreateAudienceListUseCase
import org.elvefen.domain.stories.usecase.DeleteAudienceListUseCase
import org.elvefen.domain.stories.usecase.GetAudienceListUseCase
import org.elvefen.domain.stories.usecase.GetAudienceListsUseCase
import org.elvefen.domain.stories.usecase.RenameAudienceListUseCase
import org.elvefen.domain.stories.usecase.SetAudienceListMembersUseCase

/**
 * Backs the audience-lists screen: the list of audience lists plus the inline editor used to
 * create lists and edit their members.
 */
public class AudienceListsViewModel(
    private val getLists: GetAudienceListsUseCase,
    private val getList: GetAudienceListUseCase,
    private val createList: CreateAudienceListUseCase,
    private val renameList: RenameAudienceListUseCase,
    private val setMembers: SetAudienceListMembersUseCase,
    private val deleteList: DeleteAudienceListUseCase,
    private val loadAudience: LoadAudienceUseCase,
) : ViewModel() {

    /**
     * Every write below goes through update, which retries its lambda on contention, so several
     * coroutines finishing together do not overwrite each other's changes.
     */
    private val _state: MutableStateFlow<AudienceListsUiState> = MutableStateFlow(AudienceListsUiState())
    public val state: StateFlow<AudienceListsUiState> = _state.asStateFlow()

    /** Emits when a create/rename/members/delete call fails. */
    private val _errors: MutableSharedFlow<Unit> = MutableSharedFlow(extraBufferCapacity = 1)
    /**
     * With no replay, an event emitted while nothing collects is dropped, and with one buffer slot
     * tryEmit drops an event if a collector has not yet taken the previous one.
     */
    public val errors: SharedFlow<Unit> = _errors

    /** Emits when a create/edit-members save succeeds; failures go through [errors] instead. */
    private val _saved: MutableSharedFlow<Unit> = MutableSharedFlow(extraBufferCapacity = 1)
    public val saved: SharedFlow<Unit> = _saved

    init {
        // The lists load as soon as the view model is created, so the first state seen is usually
        // Loading.
        loadLists()
    }

    /** Refreshes the list of lists. */
    public fun loadLists() {
        // Loading is set synchronously before the coroutine starts; the previous lists and hidden
        // stay in the state, and a failure keeps them while switching the phase to Error.
        _state.update { it.copy(phase = Phase.Loading) }
        viewModelScope.launch {
            runCatching { getLists() }
                .onSuccess { all ->
                    _state.update {
                        // The DENY list is filtered out of lists by audiences() and kept
                        // separately in hidden; for example CUSTOM a, DENY h and CLOSE_FRIENDS cf
                        // give lists [cf, a] and hidden h.
                        it.copy(
                            phase = Phase.Content,
                            lists = all.audiences(),
                            hidden = all.firstOrNull { list -> list.kind == AudienceListKind.DENY },
                        )
                    }
                }
                .onFailure { _state.update { it.copy(phase = Phase.Error) } }
        }
    }

    // region Navigation into the inline editor

    /** Opens the create editor for a new custom list. */
    public fun openCreate() {
        // A null listId makes save call createList rather than setMembers.
        _state.update {
            it.copy(
                step = Step.Editor,
                editor = EditorState(listId = null, kind = AudienceListKind.CUSTOM, name = "", originalName = ""),
            )
        }
        loadContacts(reset = true)
    }

    /** Opens the editor for an existing list from [AudienceListsUiState.lists]. */
    public fun openEditMembers(listId: String) {
        // Only lists already in the state can be opened here, so an unknown id does nothing.
        _state.value.lists.firstOrNull { it.id == listId }?.let(::openEdit)
    }

    /**
     * Opens the Hidden (deny) list editor. The existing Hidden list is taken from the state or
     * fetched; if there is none yet, the editor stays an empty create editor.
     */
    public fun openEditHidden() {
        // The editor starts as a create editor for a DENY list; it only becomes an edit editor
        // once an existing Hidden list is found below.
        _state.update {
            it.copy(
                step = Step.Editor,
                editor = EditorState(
                    listId = null,
                    kind = AudienceListKind.DENY,
                    name = HIDDEN_NAME,
                    originalName = HIDDEN_NAME,
                    loadingMembers = true,
                ),
            )
        }
        loadContacts(reset = true)
        viewModelScope.launch {
            // The cached hidden list is preferred; if the fallback fetch fails, getOrNull turns
            // that into null, so the editor is treated like one with no Hidden list and saving
            // would create one.
            val existing = _state.value.hidden
                ?: runCatching { getLists() }.getOrNull()?.firstOrNull { it.kind == AudienceListKind.DENY }
            if (existing == null) {
                // No Hidden list yet: there are no members to load.
                _state.update { state ->
                    state.editor?.let { state.copy(editor = it.copy(loadingMembers = false)) } ?: state
                }
                return@launch
            }
            // A failed member fetch closes the editor and reports an error, so saving never
            // replaces the Hidden members with an empty selection.
            val resolved = runCatching { getList(existing.id).members.map(AudiencePerson::id) }
                .getOrNull()
            _state.update { state ->
                val editor = state.editor ?: return@update state
                // Skips the result if the user closed the editor or opened another one while the
                // fetch ran, or if a list id was already set.
                if (editor.kind != AudienceListKind.DENY || editor.listId != null) return@update state
                if (resolved == null) return@update state.copy(step = Step.Lists, editor = null)
                state.copy(
                    editor = editor.copy(
                        listId = existing.id,
                        loadingMembers = false,
                        selectedIds = resolved.toSet(),
                    ),
                    hidden = existing,
                )
            }
            // The event is emitted after update rather than inside it, because update may run its
            // lambda more than once.
            if (resolved == null) _errors.tryEmit(Unit)
        }
    }

    private fun openEdit(list: AudienceList) {
        _state.update {
            it.copy(
                step = Step.Editor,
                editor = EditorState(
                    listId = list.id,
                    kind = list.kind,
                    name = list.name,
                    originalName = list.name,
                    loadingMembers = true,
                ),
            )
        }
        viewModelScope.launch {
            // Member ids are fetched at the same time as the contacts page started below; the
            // selection stays empty while loadingMembers is true.
            val memberIds = runCatching { getList(list.id).members.map(AudiencePerson::id) }
                .getOrNull()
            _state.update { state ->
                val editor = state.editor ?: return@update state
                // A result for a list the editor no longer targets is discarded, for example after
                // going back and opening a different list.
                if (editor.listId != list.id) return@update state
                if (memberIds == null) return@update state.copy(step = Step.Lists, editor = null)
                state.copy(
                    editor = editor.copy(
                        loadingMembers = false,
                        selectedIds = memberIds.toSet(),
                    ),
                )
            }
            if (memberIds == null) _errors.tryEmit(Unit)
        }
        loadContacts(reset = true)
    }

    public fun backToLists() {
        // Dropping the editor makes pending contact and member results find a null editor and
        // leave the state unchanged.
        _state.update { it.copy(step = Step.Lists, editor = null) }
    }

    // endregion

    // region Contacts loading

    public fun setName(name: String) = updateEditor { it.copy(name = name) }

    /**
     * Only stores the query text in the editor.
     */
    public fun setQuery(query: String) = updateEditor { it.copy(query = query) }

    public fun toggleContact(id: String) = updateEditor {
        val next = it.selectedIds.toMutableSet().apply {
            // add returns false when the id is already selected, so the id is removed instead; {a,
            // b} toggled with b gives {a}, and with c gives {a, b, c}.
            if (!add(id)) remove(id)
        }
        it.copy(selectedIds = next)
    }

    private fun loadContacts(reset: Boolean) {
        // A reset clears the loaded contacts and shows Loading before the request.
        if (reset) {
            _state.update { state ->
                state.editor?.let { editor ->
                    state.copy(editor = editor.copy(contactsPhase = Phase.Loading, allContacts = emptyList()))
                } ?: state
            }
        }
        viewModelScope.launch {
            // A null cursor requests the first page.
            runCatching { loadAudience(CONTACTS_SOURCE, cursor = null) }
                .onSuccess { page ->
                    val users = page.users.distinctBy(AudiencePerson::id)
                    _state.update { state ->
                        state.editor?.let { editor ->
                            state.copy(
                                editor = editor.copy(
                                    contactsPhase = if (users.isEmpty()) Phase.Empty else Phase.Content,
                                    allContacts = users,
                                    cursor = page.nextCursor,
                                ),
                            )
                        } ?: state
                    }
                }
                .onFailure {
                    _state.update { state ->
                        state.editor?.let { state.copy(editor = it.copy(contactsPhase = Phase.Error)) } ?: state
                    }
                }
        }
    }

    /**
     * Loads the next contacts page. No-op unless the current page advertised more
     * ([EditorState.cursor]) and no page is already being loaded.
     */
    public fun loadMoreContacts() {
        // The cursor from this snapshot is the one sent with the request.
        val editor = _state.value.editor ?: return
        // Paging is allowed only after a successful first page, while more pages remain and when
        // no page request is running.
        if (editor.contactsPhase != Phase.Content || editor.cursor == null || editor.loadingMore) return
        // loadingMore is set before launching so a second call arriving right away hits the guard
        // above.
        _state.update { state ->
            state.editor?.let { state.copy(editor = it.copy(loadingMore = true)) } ?: state
        }
        viewModelScope.launch {
            runCatching { loadAudience(CONTACTS_SOURCE, cursor = editor.cursor) }
                .onSuccess { page ->
                    _state.update { state ->
                        state.editor?.let { current ->
                            state.copy(
                                editor = current.copy(
                                    allContacts = (current.allContacts + page.users).distinctBy(AudiencePerson::id),
                                    cursor = page.nextCursor,
                                    loadingMore = false,
                                ),
                            )
                        } ?: state
                    }
                }
                // A pagination failure keeps the contacts already loaded instead of switching the
                // editor to Phase.Error (unlike [loadContacts]).
                .onFailure {
                    _state.update { state ->
                        state.editor?.let { state.copy(editor = it.copy(loadingMore = false)) } ?: state
                    }
                }
        }
    }

    /**
     * Retrying starts over from the first page and clears the contacts already shown.
     */
    public fun retryContacts() = loadContacts(reset = true)

    // endregion

    /**
     * A null [EditorState.listId] creates a new list; otherwise a custom list is renamed first if
     * its name changed, then its members are replaced.
     */
    public fun save() {
        val editor = _state.value.editor ?: return
        // busy blocks a second save, rename or delete while one is running.
        if (_state.value.busy || !editor.canSave) return
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            val result = runCatching {
                val memberIds = editor.selectedIds.toList()
                // The trimmed name is used both to create and to decide whether to rename.
                val name = editor.name.trim()
                val targetId = editor.listId
                if (targetId == null) {
                    // The editor kind is passed through, so a Hidden editor with no existing list
                    // creates a DENY list.
                    createList(editor.kind, name, memberIds)
                } else {
                    // Only custom lists are renamed, and only to a non-empty trimmed name that
                    // differs; original "Team" with typed " Team " trims to the same name and
                    // skips the rename.
                    if (editor.kind == AudienceListKind.CUSTOM && name.isNotEmpty() && name != editor.originalName) {
                        renameList(targetId, name)
                    }
                    // The member set is replaced wholesale by the current selection; if the rename
                    // succeeded and this call throws, the rename stays and an error is emitted.
                    setMembers(targetId, memberIds)
                }
            }
            // busy is cleared whatever the outcome, before the result is reported.
            _state.update { it.copy(busy = false) }
            result
                .onSuccess {
                    // The lists are reloaded to pick up the change, and the editor is left open in
                    // the state.
                    loadLists()
                    _saved.tryEmit(Unit)
                }
                .onFailure { _errors.tryEmit(Unit) }
        }
    }

    public fun rename(listId: String, name: String) {
        // A blank name is ignored without emitting an error; otherwise the name is sent trimmed.
        if (_state.value.busy || name.trim().isEmpty()) return
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            val result = runCatching { renameList(listId, name.trim()) }
            _state.update { it.copy(busy = false) }
            result.onSuccess { loadLists() }.onFailure { _errors.tryEmit(Unit) }
        }
    }

    public fun delete(listId: String) {
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            // Failure is taken from the returned flag: false emits an error and leaves the lists
            // unreloaded.
            val deleted = deleteList(listId)
            _state.update { it.copy(busy = false) }
            if (deleted) loadLists() else _errors.tryEmit(Unit)
        }
    }

    private fun updateEditor(transform: (EditorState) -> EditorState) {
        // Editor actions are no-ops when no editor is open.
        _state.update { state -> state.editor?.let { state.copy(editor = transform(it)) } ?: state }
    }

    /** Close Friends and custom lists only, with Close Friends first. */
    private fun List<AudienceList>.audiences(): List<AudienceList> =
        filter { it.kind == AudienceListKind.CLOSE_FRIENDS || it.kind == AudienceListKind.CUSTOM }
            .sortedWith(compareBy { it.kind != AudienceListKind.CLOSE_FRIENDS })

    private companion object {
        // The same source is used for the first contacts page and for later pages.
        val CONTACTS_SOURCE = AudienceSource.CONTACTS
        // Used as both name and originalName for the Hidden editor, which keeps the name even when
        // save runs for the DENY list.
        const val HIDDEN_NAME: String = "Hidden"
    }
}
