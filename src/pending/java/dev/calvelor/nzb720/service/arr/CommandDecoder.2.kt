/*
 * Binds one ArrDecoders instance as a one-argument function that turns ArrJson into an ArrCommand.
 */
package dev.calvelor.nzb720.service.arr

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function reference for `ArrDecoders::command`.
 */
internal class CommandDecoder(
    decoders: ArrDecoders,
) : FunctionReferenceImpl(1, decoders, ArrDecoders::class.java, "command", "command(Ldev/calvelor/nzb720/service/arr/ArrJson;)Ldev/calvelor/nzb720/service/arr/ArrCommand;", 0),
    (ArrJson) -> ArrCommand {
    /**
     * Casts the untyped bound receiver back to ArrDecoders, then delegates to command.
     */
    override fun invoke(json: ArrJson): ArrCommand = (receiver as ArrDecoders).command(json)
}
