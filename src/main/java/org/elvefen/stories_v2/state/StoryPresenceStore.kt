package org.elvefen.stories_v2.state

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class StoryPresenceStore {

    @Volatile
    private var byAuthor: Map<String, StoryPresence> = emptyMap()
    // chatUuid -> authorId. Перестраивается только на commit, а не на каждом чтении.
    @Volatile
    private var uuidIndex: Map<String, String> = emptyMap()

    private val _version = MutableStateFlow(0)
    val version: StateFlow<Int> = _version.asStateFlow()

    /**
     * Идемпотентная реконсиляция: принимает полный свежий снимок трея. EXTRAS-записи
     * авторов, которых нет в трее, сохраняются; если у записи трея нет [chatUuid],
     * он переносится с прежней записи того же authorId.
     */
    @Synchronized
    fun reconcile(trayEntries: List<StoryPresence>) {
        val traySourced = trayEntries.associateBy { it.authorId }

        // Built from scratch, so TRAY entries whose authors left the new tray are dropped.
        val next = HashMap<String, StoryPresence>(byAuthor.size + traySourced.size)
        // Сохранить EXTRAS-записи авторов, отсутствующих в трее.
        for (presence in byAuthor.values) {
            // If an author is in the tray, the tray entry replaces their EXTRAS entry.
            if (presence.source == PresenceSource.EXTRAS && presence.authorId !in traySourced) {
                next[presence.authorId] = presence
            }
        }
        for ((authorId, presence) in traySourced) {
            val carriedUuid = presence.chatUuid
                ?: byAuthor[authorId]?.chatUuid
            // A chatUuid on the tray entry wins. A missing one is filled from the previous entry
            // for the same author.
            next[authorId] = if (carriedUuid == null || presence.chatUuid != null) {
                presence
            } else {
                presence.copy(chatUuid = carriedUuid)
            }
        }
        commit(next)
    }

    /** Точечное обновление одного автора. TRAY-запись не заменяется: у неё только
        обновляется [chatUuid], если пришёл другой. */
    @Synchronized
    fun upsert(presence: StoryPresence) {
        val current = byAuthor[presence.authorId]
        if (current?.source == PresenceSource.TRAY) {
            // A null chatUuid leaves a TRAY entry untouched, and so does any non-uuid field.
            val uuid = presence.chatUuid ?: return
            if (current.chatUuid == uuid) return
            commit(HashMap(byAuthor).also { it[presence.authorId] = current.copy(chatUuid = uuid) })
            return
        }
        if (current == presence) return
        commit(HashMap(byAuthor).also { it[presence.authorId] = presence })
    }

    /** Пакетное [upsert]: одна копия карты и один commit (CAS + пересборка uuidIndex) на
        весь вызов, а не по записи — в отличие от N separate upsert calls. */
    @Synchronized
    fun upsertAll(presences: List<StoryPresence>) {
        if (presences.isEmpty()) return
        var next: HashMap<String, StoryPresence>? = null
        for (presence in presences) {
            // Reads the working copy once it exists, so a later item for the same author sees the
            // earlier one and the last item wins.
            val current = (next ?: byAuthor)[presence.authorId]
            if (current?.source == PresenceSource.TRAY) {
                val uuid = presence.chatUuid ?: continue
                if (current.chatUuid == uuid) continue
                // The map is copied lazily, so a batch that changes nothing makes no copy and no
                // commit.
                next = next ?: HashMap(byAuthor)
                next[presence.authorId] = current.copy(chatUuid = uuid)
            } else {
                if (current == presence) continue
                next = next ?: HashMap(byAuthor)
                next[presence.authorId] = presence
            }
        }
        next?.let(::commit)
    }

    fun presence(authorId: String): StoryPresence? = byAuthor[authorId]

    fun presenceByUuid(chatUuid: String): StoryPresence? =
        uuidIndex[chatUuid]?.let { byAuthor[it] }

    /** Снимок индекса chatUuid → presence. Пуст, пока нет presence с chatUuid. */
    fun presencesByUuid(): Map<String, StoryPresence> {
        // Reads each volatile once. The two may come from different commits, so an index entry
        // whose author is missing is skipped.
        val index = uuidIndex
        val byA = byAuthor
        if (index.isEmpty()) return emptyMap()
        val out = HashMap<String, StoryPresence>(index.size)
        for ((uuid, authorId) in index) byA[authorId]?.let { out[uuid] = it }
        return out
    }

    @Synchronized
    fun clear() {
        if (byAuthor.isEmpty()) return
        commit(emptyMap())
    }

    private fun commit(next: Map<String, StoryPresence>) {
        // An equal map means no version bump, so repeating a reconcile with the same tray does not
        // wake subscribers.
        if (next == byAuthor) return
        // byAuthor is published before uuidIndex, so a reader in between can still see the old
        // index.
        byAuthor = next
        val index = HashMap<String, String>()
        // If two authors share a chatUuid, whichever is iterated last owns it.
        for (p in next.values) p.chatUuid?.let { index[it] = p.authorId }
        uuidIndex = index
        _version.update { it + 1 }
    }
}
