// The example's model: keeps a list of notes. Command tag 1 is a StringValue note; any query is
// answered with a StringValue holding the notes, one a line.
define(["protobuf/Reader", "protobuf/Writer", "notes/format"], function (Reader, Writer, format) {
  var NOTE = 1;

  function Notes() {
    this.notes = [];
  }

  Notes.prototype.command = function (bytes, timestamp) {
    var reader = Reader.fromBuffer(bytes);
    if (NOTE != reader.readVarInt()) {
      return;
    }
    var text = "";
    // StringValue's field 1 is a string: key (1 << 3) | 2.
    if (10 == reader.readVarInt()) {
      text = String(reader.readString());
    }
    this.notes.push(format.note(this.notes.length + 1, text));
  };

  Notes.prototype.query = function (bytes, timestamp) {
    var writer = Writer.withCapacity(64);
    writer.writeVarInt(10);
    writer.writeString(this.notes.join("\n"));
    return writer.toBuffer();
  };

  Notes.prototype.description = function () {
    return "Notes model with " + this.notes.length + " notes";
  };

  return {
    ModelFactory: function () {
      return new Notes();
    }
  };
})
