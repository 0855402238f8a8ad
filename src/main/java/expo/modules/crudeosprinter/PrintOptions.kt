package expo.modules.crudeosprinter

import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class PrintError(code: String, message: String) : CodedException(code, message, null)

/** Layout of a print job; the defaults suit a 58 mm printer, 384 dots wide. */
class PrintOptions : Record {
  @Field val width: Int = 384
  @Field val mode: String = "raster"
  @Field val feedLines: Int = 3
  @Field val cut: Boolean = false
  @Field val bytesPerSecond: Int = 0
}

class TransactOptions : Record {
  @Field val bytesPerSecond: Int = 0
  @Field val readTimeoutMs: Int = 1000
  @Field val quietMs: Int = 100
}
