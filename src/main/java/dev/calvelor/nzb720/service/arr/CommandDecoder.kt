/*
 * Turns ArrJson into a single ArrCommand by delegating to decoders.command.
 */
package dev.calvelor.nzb720.service.arr

internal class CommandDecoder(private val decoders: ArrDecoders) : (ArrJson) -> ArrCommand {
    override fun invoke(json: ArrJson): ArrCommand = decoders.command(json)
}
