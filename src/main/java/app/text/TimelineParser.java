package app.text;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

public final class TimelineParser
{
	/**
	 * Parses a binary resource made of tagged records, read until the tag 99.
	 * Tag 0 starts a new entry and opens a new group, tag 1 adds a sub entry to
	 * the current group, tag 2 adds a label to the current group.
	 * Returns null if the resource cannot be read.
	 */
	public static final RaceData parseTimeline(String timelinePath)
	{
		Vector<CameraPose> poses = new Vector<CameraPose>();
		Vector<Vector<CameraPose>> groups = new Vector<Vector<CameraPose>>();
		Vector<Vector<CameraPose>> events = new Vector<Vector<CameraPose>>();
		int groupIndex = -1;
		DataInputStream input = null;

		try
		{
			ByteArrayInputStream buffer = new ByteArrayInputStream(AssetStore.getInstance().loadBytes(timelinePath));
			input = new DataInputStream(buffer);

			// These 6 header bytes are skipped. Their values are never used.
			input.readInt();
			input.readByte();
			input.readByte();

			byte kind = input.readByte();
			// The stream must end with tag 99. Running out of bytes first throws EOFException
			// here, and the whole parse returns null. A tag other than 0, 1 or 2 consumes nothing
			// more, so the next byte is read as a tag.
			while (kind != 99)
			{
				if (kind == 0)
				{
					readEntry(input, poses);
					groupIndex++;
					// Groups and events are inserted at the same index, which always equals their
					// size, so event list i belongs to group i.
					groups.insertElementAt(new Vector<CameraPose>(), groupIndex);
					events.insertElementAt(new Vector<CameraPose>(), groupIndex);
				}
				else if (kind == 1)
				{
					// A tag 1 or 2 record before any tag 0 reads all its fields. Then
					// elementAt(-1) throws inside the helper, so the record is dropped but the
					// stream stays aligned.
					readSubEntry(input, groups, groupIndex);
				}
				else if (kind == 2)
				{
					readLabel(input, events, groupIndex);
				}

				kind = input.readByte();
			}

			reorderMeta(groups);
			input.close();

			GameCanvas.collectGarbage();

			return new RaceData(poses, groups, events);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}

	private static void readEntry(DataInputStream input, Vector<CameraPose> poses)
	{
		try
		{
			String rawName = readString(input);
			// The second-to-last character is the surface and the rest before it is the name. For
			// "gateA;", the surface is 'A' and the name is "gate".
			char surface = rawName.charAt(rawName.length() - 2);
			String poseName = rawName.substring(0, rawName.length() - 2);
			int x = input.readInt();
			int y = input.readInt();
			int rotation = input.readInt();
			int tag = input.readInt();
			double height = input.readDouble();

			CameraPose pose = new CameraPose(poseName, surface, 0, x, y, rotation, height);
			pose.tag = tag;

			poses.addElement(pose);
		}
		catch (Exception e1)
		{
		}
	}

	private static void readSubEntry(DataInputStream input, Vector<Vector<CameraPose>> groups, int groupIndex)
	{
		try
		{
			String rawName = readString(input);
			char surface = rawName.charAt(rawName.length() - 2);
			String poseName = rawName.substring(0, rawName.length() - 2);
			int x = input.readInt();
			int y = input.readInt();
			int tag = input.readInt();

			CameraPose pose = new CameraPose(poseName, surface, 1, x, y);
			pose.tag = tag;

			Vector<CameraPose> poses = groups.elementAt(groupIndex);
			poses.addElement(pose);

			groups.removeElementAt(groupIndex);
			groups.insertElementAt(poses, groupIndex);
		}
		catch (Exception e)
		{
		}
	}

	private static void readLabel(DataInputStream input, Vector<Vector<CameraPose>> labels, int groupIndex)
	{
		try
		{
			String rawName = readString(input);
			// Label names drop only their last character.
			String poseName = rawName.substring(0, rawName.length() - 1);
			int x = input.readInt();
			int y = input.readInt();
			int tag = input.readInt();

			CameraPose pose = new CameraPose(poseName, 2, x, y);
			pose.tag = tag;

			Vector<CameraPose> poses = labels.elementAt(groupIndex);
			poses.addElement(pose);

			labels.removeElementAt(groupIndex);
			labels.insertElementAt(poses, groupIndex);
		}
		catch (Exception e)
		{
		}
	}

	/** Moves the "metaStart" and "metaFinish" entries of each group to its end. */
	private static void reorderMeta(Vector<Vector<CameraPose>> groups)
	{
		for (int i = 0; i < groups.size(); i++)
		{
			Vector<CameraPose> src = groups.elementAt(i);
			Vector<CameraPose> ordered = new Vector<CameraPose>();
			Vector<CameraPose> meta = new Vector<CameraPose>();

			for (int j = 0; j < src.size(); j++)
			{
				CameraPose pose = src.elementAt(j);
				// Matching ignores case. Both non-meta and meta poses keep their relative order.
				Vector<CameraPose> target = (pose.name.equalsIgnoreCase("metaFinish") || pose.name.equalsIgnoreCase("metaStart")) ? meta : ordered;

				target.addElement(pose);
			}

			for (int j = 0; j < meta.size(); j++)
			{
				ordered.addElement(meta.elementAt(j));
			}

			groups.removeElementAt(i);
			groups.insertElementAt(ordered, i);
		}
	}

	/** Reads single-byte characters up to a newline; returns "" on any read error. */
	private static String readString(DataInputStream stream)
	{
		try
		{
			boolean endOfString = false;
			String result = "";

			while (!endOfString)
			{
				char characterRead = (char) (stream.readByte() & 0xFF);
				String currentStringCharacter = characterRead + "";
				if (currentStringCharacter.equalsIgnoreCase("\n"))
				{
					endOfString = true;
				}
				else
				{
					result = result + currentStringCharacter;
				}
			}

			return result;
		}
		catch (Exception e)
		{
		}

		return "";
	}
}
