/*
 * A fixed-size circular buffer of shorts that keeps only the most recent capacity samples. write
 * advances rear and, once the buffer is full, moves front along with it so the oldest samples are
 * overwritten. readAll copies the data out in order from front.
 */
package audio.buffer;

/**
 * short类型的循环Buffer
 */
public class ShortRingBuffer {
    private final int capacity;// 最大容量
    private int length;// 已写入的长度

    private int front, rear; // 头指针和尾指针

    private short[] buffer;// 具体存放音频的buffer

    /**
     * @param capacity 容量大小
     */
    public ShortRingBuffer(int capacity) {
        this.capacity = capacity;
        this.length = 0;
        this.front = this.rear = 0;
        this.buffer = new short[capacity];
    }

    /**
     * 写入音频数据
     *
     * @param data 写入的数据
     */
    public void write(short[] data) {
        if (data == null) return;

        final int dataLength = data.length;

        // 如果要写入的数据量大于容量，则只保留最后capacity长度的数据
        if (dataLength > capacity) {
            // Only the tail fits, so the buffer is refilled from index 0 and marked full.
            System.arraycopy(data, data.length - capacity, buffer, 0, capacity);
            length = capacity;
            front = 0;
            rear = length;
        } else {
            // 正常写入情况
            if (rear + data.length <= capacity) {
                System.arraycopy(data, 0, buffer, rear, data.length);
                length = Math.min(length + data.length, capacity);
                rear = rear + data.length;
                // When full, the oldest sample sits right after the newest, so front equals rear.
                front = (length == capacity) ? rear : front;
            } else {
                // 需要分块写入情况，写到末尾后从头部继续写入
                System.arraycopy(data, 0, buffer, rear, capacity - rear);
                // Splits the write at the end of the array: with capacity 8, rear 6 and 5 samples,
                // 2 go to indexes 6 and 7, 3 go to 0 to 2, and rear becomes 11 % 8 = 3.
                System.arraycopy(data, capacity - rear, buffer, 0, data.length - (capacity - rear));

                length = Math.min(length + data.length, capacity);
                rear = (rear + data.length) % capacity;
                front = (length == capacity) ? rear : front;
            }
        }
    }

    /**
     * 清除
     */
    public void clear() {
        length = 0;
        front = rear = 0;
    }


    /**
     * 读取所有的数据
     *
     * @return 所有数据
     */
    public short[] readAll() {
        // An empty buffer gives an empty array, never null.
        if (length == 0) return new short[0];

        short[] res = new short[length];

        System.out.println(String.format("front=%d, rear = %d, len = %d", front, rear, length));

        // Data is contiguous only when rear is past front; otherwise, including the full case
        // where they are equal, it is copied in two pieces, first from front to the end and then
        // from index 0.
        if (rear > front) {
            System.arraycopy(buffer, front, res, 0, length);
        } else {
            System.arraycopy(buffer, front, res, 0, capacity - front);
            System.arraycopy(buffer, 0, res, capacity - front, length - capacity + front);
        }

        return res;
    }

    /**
     * @return 当前已写入的音频长度
     */
    public int getLength() {
        return length;
    }

    @Override
    public String toString() {
        return "capacity = " + buffer.length + ", len = " + length;
    }
}
