/*
 * Turns ArrJson into a list of ArrCommand values via decoders.commands.
 */
package dev.calvelor.nzb720.service.arr

internal class CommandsDecoder(private val decoders: ArrDecoders) : (ArrJson) -> List<ArrCommand> {
    override fun invoke(json: ArrJson): List<ArrCommand> = decoders.commands(json)
}
