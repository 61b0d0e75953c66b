//后台服务器替身（BackendServer）的一部分：占位文件（纯色PNG、静音MP3、MP4头）和zip打包。
package backend;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFormat;

//占位文件（纯色PNG、静音MP3、MP4头）和zip打包
class Media {
	static byte[] mp3;
	static final Map<Integer, byte[]> PNG = new HashMap<Integer, byte[]>();
	//图片按路径（去掉尺寸后缀）取一种浅色，不同的封面、页面、头像看得出不同
	static final int[] COLORS = {0xFFCC80, 0xA5D6A7, 0x90CAF9, 0xCE93D8, 0xFFF59D, 0x80CBC4, 0xF48FB1, 0xBCAAA4};
	static final byte[] MP4 = {0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0};

	//按扩展名给出占位文件，其它类型为null
	static synchronized byte[] placeholder(String path) throws IOException {
		String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
		if (ext.equals("png") || ext.equals("jpg") || ext.equals("gif")) {
			int color = COLORS[Math.floorMod(path.replaceAll("_(thumb|\\d+x\\d+)\\.", ".").hashCode(), COLORS.length)];
			if (!PNG.containsKey(color)) {
				BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
				for (int x = 0; x < 16; x++) {
					for (int y = 0; y < 16; y++) {
						image.setRGB(x, y, color);
					}
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(image, "png", out);
				PNG.put(color, out.toByteArray());
			}
			return PNG.get(color);
		}
		if (ext.equals("mp3")) {
			if (mp3 == null) {
				//0.5秒的静音
				LameEncoder encoder = new LameEncoder(new AudioFormat(16000, 16, 1, true, false), 32, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
				byte[] pcm = new byte[encoder.getPCMBufferSize()];
				byte[] buf = new byte[encoder.getMP3BufferSize()];
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				for (int n = 0; n < 16000; n += pcm.length) {
					out.write(buf, 0, encoder.encodeBuffer(pcm, 0, Math.min(pcm.length, 16000 - n), buf));
				}
				out.write(buf, 0, encoder.encodeFinish(buf));
				encoder.close();
				mp3 = out.toByteArray();
			}
			return mp3;
		}
		return ext.equals("mp4") ? MP4 : null;
	}

	//name为null的项是目录
	static byte[] zip(Map<String, byte[]> entries) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		for (Map.Entry<String, byte[]> e : entries.entrySet()) {
			zip.putNextEntry(new ZipEntry(e.getKey()));
			if (e.getValue() != null) {
				zip.write(e.getValue());
			}
			zip.closeEntry();
		}
		zip.close();
		return out.toByteArray();
	}
}
