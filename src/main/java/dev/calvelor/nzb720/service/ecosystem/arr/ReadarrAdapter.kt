/*
 * Readarr client built wholly on LibraryArrAdapter, which it configures with fixed author and book
 * strings and item kinds. addAuthor only forwards to the inherited addDraft.
 */
package dev.calvelor.nzb720.service.ecosystem.arr

import dev.calvelor.nzb720.core.model.ActionId
import dev.calvelor.nzb720.core.model.ActionResult
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.network.EndpointBinding
import dev.calvelor.nzb720.core.network.EndpointBoundTransport
import java.time.Clock

public class ReadarrAdapter(
    serviceId: ServiceId,
    binding: EndpointBinding,
    transport: EndpointBoundTransport,
    clock: Clock = Clock.systemUTC(),
) : LibraryArrAdapter(
    serviceId = serviceId,
    binding = binding,
    transport = transport,
    clock = clock,
    nouns = LibraryArrAdapter.Nouns(
        "readarr",
        "Readarr",
        "author",
        "book",
        "Author",
        "Book",
        ItemKind.AUTHOR,
        ItemKind.BOOK,
        "authorId",
        "bookId",
        emptyArray(),
        true,
    ),
) {
    public suspend fun addAuthor(draft: LibraryArrDraft, actionId: ActionId): ActionResult = addDraft(draft, actionId)
}
