package app.valtatia

import com.altatix.valtatia.model.CallRecord

/** A kept call record with its body bytes. */
public class RecordedCall(
  public val record: CallRecord,
  public val body: ByteArray,
)
