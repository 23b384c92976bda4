package com.melretro.components.customview;

public final class R {
	public static final class attr {
		public static final int font = 0x7f010126;
	}
	public static final class string {
		public static final int app_name = 0x7f060057;
	}
	public static final class styleable {
		/**  Attributes that can be used with a font.
	     	<p>Includes the following attributes:</p>
	     	<table>
	     		<colgroup align="left" />
	     		<colgroup align="left" />
	     		<tr>
	     			<th>Attribute</th>
	     			<th>Description</th>
	     		</tr>
	     		<tr>
	     			<td>{@link #font_font}</td>
	     			<td></td>
	     		</tr>
	     	</table>
			@see #font_font
		*/
		public static final int[] font = {
			0x7f010126
		};
		public static final int font_font = 0;
	}
	public static final class style {
		public static final int AppBaseTheme = 0x7f0a0090;
		public static final int AppTheme = 0x7f0a0093;
	}
}
